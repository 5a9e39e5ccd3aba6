/*
 * Builds the app's settings screen from an XML preference resource and wires a click or change
 * listener to each entry. Most listeners either raise Funcs.makeUpdateActivity or start another
 * activity or app. Backup, restore and mail export run on worker threads. Each thread stores its
 * outcome text in ErrorMessage and then posts to handler_ or SendMailHandler_, so the resulting
 * dialog or share intent runs on the main thread. Dropbox upload and download need an access token
 * stored under "access-token" in the "app.garsanex" preferences, which onResume saves after OAuth
 * returns. The category, tag, weekday and time dialogs deliver their results through dismiss
 * listeners.
 */
package app.garsanex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import app.garsanex.crypto.StringEncrypter;
import app.garsanex.db.category;
import app.garsanex.db.dbinterface;
import app.garsanex.db.tag;
import app.garsanex.dropbox.DownloadTask;
import app.garsanex.dropbox.DropboxClient;
import app.garsanex.dropbox.UploadTask;
import app.garsanex.filter.DiaryTimePickerDialog;
import app.garsanex.filter.delete_category_dialog;
import app.garsanex.filter.delete_tags_dialog;
import app.garsanex.filter.select_day_of_week_dialog;
import app.garsanex.filter.warning_dialog;
import app.garsanex.zip.UnzipFiles;
import app.garsanex.zip.ZipFiles;

import com.dropbox.core.android.Auth;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Listeners and worker threads share the fields below. The database handle, cursor and message
 * text are reassigned by whichever flow runs last.
 */
public class Preferences extends PreferenceActivity {
    /**
     * Each flow opens a fresh dbinterface, assigns it here and closes it when done. A dismiss
     * listener that runs after the opening method has closed its handle therefore opens its own.
     */
    private dbinterface dba=null;
    /**
     * Shared by the export thread and the delete dialogs. Each flow assigns it, walks it and
     * closes it.
     */
    private Cursor dba_cursor;
    /**
     * Settings live in the "PRIVATEDIARYCONST" file, which is separate from the file holding the
     * Dropbox token. The single editor created in onCreate is reused for every write, and each
     * write is followed by commit().
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor PrefEditor;
    /**
     * Holds the text handler_ displays, and that text can be a success message as well as an
     * error. Worker threads must assign it before posting to handler_, because the handler reads
     * it only when the message is delivered.
     */
    private String ErrorMessage="Error";
    private final static String rateURL="app.garsanex";
    private final static String donateCoffeeURL="com.example.privatediarycoffe";
    private final static String DEVELOPERMAIL="developer@example.com";
    private final static String DROPBOX_APP_KEY="YOUR_DROPBOX_APP_KEY";
    /**
     * Name of the intermediate database copy. It is written into PrivateDiary during backup and
     * extracted into the temp folder during restore.
     */
    private final static String buckupfilename="PrivateDiaryBackup.db";
    /**
     * The archive sits at the root of external storage. Backup writes it there, and restore and
     * the upload entry read it from the same path.
     */
    private final static String  archivefilename="PrivateDiaryBackup.zip";
    /**
     * Plain-text export is written under PrivateDiary, zipped into the second name, then deleted,
     * so only the zip is attached to the mail.
     */
    private final static String ExportToMail_FILE="allentries.txt";
    private final static String ExportToMail_FILE_ZIP="allentries.zip";
    /**
     * Subfolder of PrivateDiary used only during restore. It is removed once its files have been
     * moved to Media.
     */
    private final static String tempExtracArchiveDirName="TMP";
    private Boolean isFinish=false;
    private static String vector_="shaku_diary";
    private StringEncrypter stringEncrypter_ ;
    /**
     * Kept as fields so onResume can enable or disable both Dropbox actions depending on whether a
     * token is stored.
     */
    private Preference DropBoxCopyFilePref, DropBoxDownloadFiles;

    //handler for backup/restore procedure and for a failed export to mail
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows whatever ErrorMessage holds at delivery time, which can be a restore or backup
            // success message or an exception message.
            showAlert(ErrorMessage);
        }
    };

    //handler for "send entries by Emeil"
    private Handler SendMailHandler_ = new Handler() {
        // Posted only by the export thread after the zip was written successfully. It hands the
        // archive to a mail app from the main thread.
        @Override
        public void handleMessage(Message msg) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String subject="Private Diary Entries";
                String body="Private diary entries from my device";
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                // Must match the path the export thread zips into, otherwise the mail goes out
                // without the entries attached.
                File f=new File(Environment.getExternalStorageDirectory()+"/PrivateDiary/"+ExportToMail_FILE_ZIP);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                startActivity(sendIntent);
                //create pending intent
                setOneTimeAlarm();
        }
    };

    /**
     * Starts the sign_up screen with an empty intent and no extras.
     */
    private void  CreateSignUpIntent()
    {
        Intent NewRecord =new Intent();
        NewRecord.setClass(Preferences.this, sign_up.class);
        startActivity(NewRecord);
    }
    /**
     * Starts the sign_in screen the same way, with no extras.
     */
    private void  CreateSignInIntent()
    {
        Intent NewRecord =new Intent();
        NewRecord.setClass(Preferences.this, sign_in.class);
        startActivity(NewRecord);
    }



    @Override
    protected void  onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      // Must run before any findPreference call. Every key looked up below has to exist in this
      // XML, or findPreference returns null and attaching the listener throws.
      addPreferencesFromResource(R.xml.preferences);

        settings=getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);
        PrefEditor=settings.edit();

        // Created once per activity instance from the fixed vector_ string.
        stringEncrypter_ = new StringEncrypter(vector_);

        Preference BuyCoffee=findPreference("BuyCoffee");
        BuyCoffee.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Set before handing off to an external app, as the rate, purchase, Dropbox auth
                // and mail listeners here also do.
                Funcs.DoNotNeedLockScreenTemp=true;
                Uri uri = Uri.parse("market://details?id=" + donateCoffeeURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });


        Preference DropBox = findPreference("DropBox");
        DropBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // OAuth starts only when no token is stored. With a token present the click does
                // nothing more, and the enabled state of the two actions below stays as onResume
                // left it.
                boolean tokevalid=dropBoxTokenExists();
                if(!tokevalid)
                {
                    Funcs.DoNotNeedLockScreenTemp = true;
                    // The token produced by this flow is read in onResume, which runs when the
                    // user returns from the Dropbox authorization screen.
                    Auth.startOAuth2Authentication(Preferences.this, DROPBOX_APP_KEY);
                }
                return true;
            }
        });

        DropBoxCopyFilePref=findPreference("DropBoxCopyFiles");
        DropBoxCopyFilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // Uploads the archive that the backup entry writes, so a backup has to exist at
                // the storage root first.
                String filePath = Environment.getExternalStorageDirectory()+"/"+archivefilename;
                File file = new File(filePath);
                // Returns null when no token is stored. onResume disables this preference in that
                // case, so the click is normally only reachable with a token.
                String accessToken= retrieveAccessToken();
                new UploadTask(DropboxClient.getClient(accessToken), file, Preferences.this).execute();
                return true;
            }
        });


        DropBoxDownloadFiles=findPreference("DropBoxDownloadFiles");
        DropBoxDownloadFiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                String accessToken = retrieveAccessToken();
                // The remote path is just the archive name, so the download fetches the archive
                // the upload entry placed there.
                String cloudPath = archivefilename;

                ProgressDialog d;
                // Show the progress dialog
                d = new ProgressDialog(Preferences.this);
                d.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Optional
                // Not cancelable, so the spinner goes away only through the callbacks below. Both
                // the success and the error branch dismiss it.
                d.setCancelable(false);
                d.setMessage("Downloading...");
                d.show();

                // Create and execute the download task
                new DownloadTask(Preferences.this, DropboxClient.getClient(accessToken), new DownloadTask.Callback() {
                    @Override
                    public void onDownloadComplete(File result) {
                        // Dismiss the progress dialog
                        d.dismiss();

                        Toast.makeText(Preferences.this, "File downloaded successfully", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        d.dismiss();
                        Log.e("DropBoxDownloadFiles", "Failed to download file.", e);
                        Toast.makeText(Preferences.this, "Failed to download file.", Toast.LENGTH_SHORT).show();
                    }
                }).execute(cloudPath);


                return true;
            }
        });


        // The two notification entries delegate to NotifyMeSetDayOfWeek and NotifyMeSetTime, which
        // save the result and, for the time, schedule the notification.
        Preference NotifyMeDayOfWeek = findPreference("NotifyMeDayOfWeek");
        NotifyMeDayOfWeek.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotifyMeSetDayOfWeek();
                return true;
            }
        });

        Preference NotifyMeSetTime = findPreference("NotifyMeSetTime");
        NotifyMeSetTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotifyMeSetTime();
                return true;
            }
        });

    	
    	Preference DeleteCategory=findPreference("DeleteCategory");
    	DeleteCategory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				 DeleteCategory();
				return true;
			}
		});
    	
    	Preference DeleteTag=findPreference("DeleteTag");
    	DeleteTag.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				 // The refresh flag is raised on click, before the tag dialog returns, so it is
				 // set even if the user deletes nothing.
				 DeleteTag();
				 Funcs.makeUpdateActivity=true;
				return true;
			}
		});

      	CheckBoxPreference CheckBoxDisableLocation=(CheckBoxPreference)findPreference("CheckBoxDisableLocation");
      	CheckBoxDisableLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
  			@Override
   			public boolean onPreferenceClick(Preference arg0) {
  				// Checkbox and list entries like this one only raise Funcs.makeUpdateActivity. The
  				// new value itself is saved by the preference framework.
  				Funcs.makeUpdateActivity=true;
   				return true;
   			}
   		});

      	CheckBoxPreference CheckBoxDisableTags=(CheckBoxPreference)findPreference("CheckBoxDisableTags");
      	CheckBoxDisableTags.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
   			public boolean onPreferenceClick(Preference arg0) {
      		  // Turning tags on or off clears the saved "ShownTags" string, so no earlier tag
      		  // selection survives the switch.
      		  PrefEditor.putString("ShownTags","");
              PrefEditor.commit();
              Funcs.makeUpdateActivity=true;
  				return true;
   			}
   		});

      	CheckBoxPreference CheckBoxDisableFingerPrint=(CheckBoxPreference)findPreference("CheckBoxDisableFingerPrint");
    	CheckBoxDisableFingerPrint.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
 			public boolean onPreferenceClick(Preference arg0) {
				Funcs.makeUpdateActivity=true;
 				return true;
 			}
 		});
    	
    	
    	
       final PreferenceWithLongSummary BuyFullVersion=(PreferenceWithLongSummary)findPreference("BuyFullVersion");
    	BuyFullVersion.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
			    Funcs.DoNotNeedLockScreenTemp=true;
                // Purchase link id comes from Funcs.buyURL rather than a constant in this class.
                Uri uri = Uri.parse("market://details?id="+Funcs.buyURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
			 return true;
			}
		});
    	
    	Preference DataRestoreTotal=findPreference("DataRestoreTotal");
    	DataRestoreTotal.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Restore is two-step. The confirmation dialog shows RestoreWarning, and only Yes
				// starts the worker thread. No just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
	            builder.setTitle(getResources().getString(R.string.DataRestoreTotal));
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                     new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                         // Indeterminate and non-cancelable. It is dismissed at the very end
	                         // of run(), after the result message has been posted.
	                         final ProgressDialog dialog1 = ProgressDialog.show(Preferences.this, "", "Loading..." , true, false);
	                     	 Thread t = new Thread() {
		     	       		    public void run() {
                                try
                                {
                                //create tmp folder if not exists
                                String tempDir = Environment.getExternalStorageDirectory()+"/PrivateDiary/"+tempExtracArchiveDirName+"/";
                                File wallpaperDirectory = new File(tempDir);
                                // have the object build the directory structure, if needed.
                                if(!wallpaperDirectory.exists())
                                {
                                    // mkdir creates only this last folder level, so the
                                    // PrivateDiary folder must already exist for the temp folder
                                    // to be made.
                                    wallpaperDirectory.mkdir();
                                }

                                    //extract ZIP archive to TEMP folder
                                    String archivefilepath = Environment.getExternalStorageDirectory()+"/"+archivefilename;
                                    File f=new File(archivefilepath);
                                    // With no archive only the message is set. The database
                                    // upgrade steps after the try block still run.
                                    if(!f.exists()){
                                        ErrorMessage=archivefilepath+" not exist!";
                                    }
                                    else {
                                        // Unpacks the archive into TMP. A backup made by this
                                        // class contains the database copy plus the .DIARY media
                                        // files.
                                        new UnzipFiles(archivefilepath, tempDir).unzip();

                                        //copy db to app
                                        File db = Preferences.this.getDatabasePath("private_diary_free.db");
                                        File appdb = new File(tempDir, buckupfilename);

                                        // The extracted copy replaces the app database only when
                                        // that database file already exists. It is copied in
                                        // 2048-byte chunks until read returns -1.
                                        if (db.exists()) {
                                            FileInputStream fromFile = new FileInputStream(appdb);
                                            FileOutputStream toFile = new FileOutputStream(db);
                                            byte[] buf = new byte[2048];
                                            int c = 0;
                                            while ((c = fromFile.read(buf)) > 0)
                                                toFile.write(buf, 0, c);
                                            toFile.flush();
                                            toFile.close();
                                            fromFile.close();
                                        }
                                        Log.v("IMPORT FROM ARCHIVE", "Copy and delete file:" + appdb.getName());
                                        //delete file
                                        appdb.delete();

                                        //copy media files in Media folder
                                        File wallpaperDirectory1 = new File(Environment.getExternalStorageDirectory() + "/PrivateDiary/Media/");
                                        // have the object build the directory structure, if needed.
                                        if (!wallpaperDirectory1.exists()) {
                                            wallpaperDirectory1.mkdir();
                                        }
                                        // Each remaining file is copied into Media through a
                                        // channel transfer of its full size and then deleted. Once
                                        // all are moved TMP is empty, and File.delete can remove
                                        // an empty directory.
                                        File[] filenames = wallpaperDirectory.listFiles();
                                        for (int i = 0; i < filenames.length; i++) {
                                            File fromFile = filenames[i].getAbsoluteFile();

                                            File toFile = new File(wallpaperDirectory1, fromFile.getName());

                                            FileInputStream fis = new FileInputStream(fromFile);
                                            FileOutputStream fos = new FileOutputStream(toFile);
                                            java.nio.channels.FileChannel src = fis.getChannel();
                                            java.nio.channels.FileChannel dest = fos.getChannel();
                                            dest.transferFrom(src, 0, src.size());
                                            src.close();
                                            dest.close();
                                            Log.v("IMPORT FROM ARCHIVE", "Copy and delete file:" + fromFile.getName());
                                            //delete file
                                            fromFile.delete();
                                        }
                                        //delete temp folder
                                        wallpaperDirectory.delete();
                                        // The refresh flag and success text are set only after
                                        // every copy finished. Any exception skips them and puts
                                        // the exception message in ErrorMessage instead.
                                        Funcs.makeUpdateActivity=true;
                                        ErrorMessage = getResources().getString(R.string.dataRestored);
                                    }

                                }
                                catch(IOException ex)  {
                                    ErrorMessage=ex.getMessage();
                                }
                                catch(Exception ex)
                                {
                                    ErrorMessage=ex.getMessage();
                                }
                                //update
                                dba=new dbinterface(Preferences.this);
                                PrefEditor.putBoolean("isUpdateOldEntries", Funcs.makeUpdateOldEntries(dba));
                                PrefEditor.commit();
                                String[] TestDefaultCategories=getResources().getStringArray(R.array.Category);
                                PrefEditor.putBoolean("isDefaultCategoriesInsert", Funcs.makeInsertCategories(dba,TestDefaultCategories));
                                PrefEditor.commit();
                                PrefEditor.putBoolean("isUpdateOldSmiles", Funcs.makeUpdateOldSmiles(dba));
                                PrefEditor.commit();
                                //close base
                                dba.close();

			     	       		    	// Posting before dismissing keeps the order the user sees:
			     	       		    	// the result alert comes up as the spinner goes away.
			     	       		    	handler_.sendEmptyMessage(0);
			     	       		    	dialog1.dismiss();
                                }};
	                         t.setPriority(Thread.MAX_PRIORITY);
	                         t.start();
	                           }
	                     });
	            
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                     new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	           
	            }
	           });

	            builder.setMessage(getResources().getString(R.string.RestoreWarning));
	            builder.show();
		
				return true;
			}
		});
    	
    	Preference DataBackUpTotal=findPreference("DataBackUpTotal");
    	DataBackUpTotal.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {


				// Backup follows the same pattern as restore: confirm with the Sure message, then
				// copy, zip and report from a worker thread.
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
	            builder.setTitle(getResources().getString(R.string.BuckupTotal));
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                     new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                        	 final ProgressDialog dialog1 = ProgressDialog.show(Preferences.this, "", "Loading..." , true, false);
                                 Thread t = new Thread() {
                                 public void run() {
                                             try {
             			    File sd = Environment.getExternalStorageDirectory();
         					File data = Environment.getDataDirectory();
         					// If external storage is not writable, the only result is a "not
         					// writable" message and no files are touched.
         					if (sd.canWrite()) {
         					    File dircheck = new File(Environment.getExternalStorageDirectory()+"/PrivateDiary");
             				    if(!dircheck.exists()) dircheck.mkdir();         					
         						// The database is first copied into PrivateDiary under the backup
         						// name. That copy is zipped with the media and then deleted, so
         						// only the archive remains.
         						File currentDB = new File(Environment.getExternalStorageDirectory()+"/PrivateDiary", buckupfilename);
             					File db = Preferences.this.getDatabasePath("private_diary_free.db");
         					     // When the app database does not exist, nothing is copied, yet
         					     // its path is still listed first for zipping.
         					     if (db.exists()){
         						FileInputStream fromFile = new FileInputStream(db);
         						FileOutputStream toFile = new FileOutputStream(currentDB);
         						byte[] buf = new byte[2048];  
         						int c = 0;
         						while ((c = fromFile.read(buf)) > 0)
         							    toFile.write(buf, 0, c);
         							    toFile.flush();
         							    toFile.close();
         							    fromFile.close();
         					     }
         					     //create list of exported files:
         					     FilenameFilter filter = new FilenameFilter() {
         					         public boolean accept(File dir, String name) {
         					             // The match is on the name containing ".DIARY" anywhere,
         					             // not only as a suffix.
         					             return (name.contains(".DIARY"));
         					        }
         					     };
         					     File[] filespics = new File(Environment.getExternalStorageDirectory()+"/PrivateDiary/Media/").listFiles(filter);
         					     //no Media folder yet: back up the database only
         					     if (filespics == null) filespics = new File[0];
         					     
         					     //zip archive
         					     String[] files = new String[1+filespics.length];
         					     files[0]=Environment.getExternalStorageDirectory()+"/PrivateDiary/"+buckupfilename;
         					     for (int i = 0; i < filespics.length; i++) {
										files[i+1]=filespics[i].getAbsolutePath();
         					     }
								 // The success text is assigned before zipping. If zip() throws,
								 // the catch blocks overwrite it with the exception message.
								 ErrorMessage = getResources().getString(R.string.dataSaved)+": "+Environment.getExternalStorageDirectory()+"/PrivateDiaryBackup.zip";
         					     
								 // Written to the storage root, the same path the restore and
								 // Dropbox upload code read.
								 new ZipFiles(files,Environment.getExternalStorageDirectory()+"/PrivateDiaryBackup.zip").zip();
								 
                            //delete DB
								 currentDB.delete();
         					}
         					else ErrorMessage=sd+" is not writable!";

                                            }
                                     catch(IOException ex1) {
                                         ErrorMessage=ex1.getMessage();
                                         }
                                     catch(Exception ex) {
                                         ErrorMessage=ex.getMessage();
                                   }
                                         // Reached on every path, so the user always gets an
                                         // alert: success, not writable, or exception text.
                                         handler_.sendEmptyMessage(0);
                                         dialog1.dismiss();
                                             }
                                            };
                                 t.start();
                                   }

	                     });
	            
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                     new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	           
	            }
	           });
	            
	            builder.setMessage(getResources().getString(R.string.Sure));
	            builder.show();				 
				return true;
			}
		}); 
    	
    	Preference SignUp=findPreference("SignUp");
    	SignUp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				CreateSignUpIntent();			 
				return true;
			}
		}); 
    	
    	Preference SignIn=findPreference("SignIn");
    	SignIn.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				CreateSignInIntent();			 
				return true;			}
		});

    	ListPreference recordFontSize=(ListPreference)findPreference("recordFontSize");
    	recordFontSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference arg0) {
    			Funcs.makeUpdateActivity=true;
    			return true;
    		}
    	});

		ListPreference previewTextSize=(ListPreference)findPreference("previewTextSize");
	    	previewTextSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    		public boolean onPreferenceClick(Preference arg0) {
	    			Funcs.makeUpdateActivity=true;
	    			return true;
	    		}
	    	});
    	
    	ListPreference textColorTitle=(ListPreference)findPreference("textColorTitle");
    	textColorTitle.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference arg0) {
    			Funcs.makeUpdateActivity=true;
    			return true;
    		}
    	});
    	
    	ListPreference textColor=(ListPreference)findPreference("textColor");
    	textColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference arg0) {
    			Funcs.makeUpdateActivity=true;
    			return true;
    		}
    	});

        ListPreference SortingEntries=(ListPreference)findPreference("SortingEntries");
        SortingEntries.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                Funcs.makeUpdateActivity=true;
                return true;
            }
        });
    	
    	CheckBoxPreference CheckBoxTransporantButton=(CheckBoxPreference)findPreference("CheckBoxTransporantButton");
    	CheckBoxTransporantButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
 			public boolean onPreferenceClick(Preference arg0) {
				Funcs.makeUpdateActivity=true;
 				return true;
 			}
 		});

        CheckBoxPreference ShowDegreeInFahrenheits=(CheckBoxPreference)findPreference("ShowDegreeInFahrenheits");
        ShowDegreeInFahrenheits.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Funcs.makeUpdateActivity=true;
                return true;
            }
        });

         //listener for Theme
         ListPreference ChangeTheme=(ListPreference)findPreference("ChangeTheme");
            ChangeTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is the selected entry value as a string holding the theme index. It
					// selects both the background color from main.themeColors and the border
					// drawable.
					String selected=(String)newValue;
					int numberSelected=Integer.valueOf(selected);
                    Funcs.MainBackGroundColor=main.themeColors[numberSelected];
                    Funcs.makeUpdateActivity=true;

                    switch (numberSelected)
                    {
                        case 0:
                            Funcs.BorderResId=R.drawable.border; break;
                        case 1:
                            Funcs.BorderResId=R.drawable.border1; break;
                        case 2:
                            Funcs.BorderResId=R.drawable.border2; break;
                        case 3:
                            Funcs.BorderResId=R.drawable.border3; break;
                        // Indexes beyond 3 resolve a drawable named "border" plus the index, for
                        // example "border5" for value "5". getIdentifier returns 0 when no such
                        // drawable exists.
                        default:
                            Funcs.BorderResId=getResources().getIdentifier("border"+numberSelected, "drawable", getPackageName()); break;
                    }

					// Returning true lets the ListPreference persist the new value.
					return true;
				}
			});
    	
    	Preference WriteToDeveloper=findPreference("WriteToDeveloper");
    	WriteToDeveloper.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference arg0) {
    			Funcs.DoNotNeedLockScreenTemp=true;
    			// EXTRA_EMAIL expects a String array of recipients, even for a single address.
    			final String[] FeedBackEmail={DEVELOPERMAIL};
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(android.content.Intent.EXTRA_EMAIL, FeedBackEmail);
                startActivity(i); //this will open you selected text viewer (say GMAIL)
    			return true;
    		}
    	});

       Preference RateApplication=findPreference("RateApplication");
 	  RateApplication.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		  @Override
		  public boolean onPreferenceClick(Preference preference) {
			  Funcs.DoNotNeedLockScreenTemp=true;
			  Uri uri = Uri.parse("market://details?id=" + rateURL);
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(intent);
              return true;
          }
      });

        Preference SendAllToMail=findPreference("SendAllToMail");
        SendAllToMail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Export asks for confirmation, then a worker thread writes every entry to text,
                // zips it, and posts to SendMailHandler_ on success or handler_ on failure.
                Funcs.DoNotNeedLockScreenTemp=true;
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                // Set the Alert Dialog Message
                builder.setTitle(getResources().getString(R.string.SendAllToMail));
                builder.setPositiveButton(getResources().getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final ProgressDialog dialog1 = ProgressDialog.show(Preferences.this, "", "Loading..." , true, false);
                                Thread t = new Thread() {
                                    public void run() {

                                        try {
                                            dba = new dbinterface(Preferences.this);

                                            //write entries to file
                                            File f=new File(Environment.getExternalStorageDirectory()+"/PrivateDiary/"+ExportToMail_FILE );
                                            // FileOutputStream below truncates an existing file,
                                            // so a leftover export from an earlier run is
                                            // overwritten rather than appended.
                                            f.createNewFile();
                                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                                                    new FileOutputStream(Environment.getExternalStorageDirectory()+"/PrivateDiary/"+ExportToMail_FILE )));

                                            String[] MonthArray=getResources().getStringArray(R.array.Month);
                                            String[] DayOfWeekArray=getResources().getStringArray(R.array.DayOfWeekArray);
                                            //select ALL Entries
                                            dba_cursor = dba.Records_select(true,false);
                                            dba_cursor.moveToFirst();
                                            Date date=new Date();
                                            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(Preferences.this.getApplicationContext());
                                            // With no rows, moveToFirst leaves position equal to
                                            // count (0), the loop body never runs, and an empty
                                            // file is zipped and sent.
                                            while (dba_cursor.getPosition() < dba_cursor.getCount()) {

                                                // Column 1 holds epoch milliseconds. The deprecated
                                                // Date getters give a 0-based month for MonthArray,
                                                // the year minus 1900, and a weekday from 0 for
                                                // Sunday to 6 for Saturday for DayOfWeekArray.
                                                date.setTime(dba_cursor.getLong(1));
                                                //write to file
                                                String text_date=String.valueOf(date.getDate())+" "+MonthArray[date.getMonth()]+" "+String.valueOf((date.getYear()+1900))+" "+DayOfWeekArray[date.getDay()]+" "+df.format(date);

                                                // Each entry becomes four lines: the formatted date,
                                                // column 8 followed by column 10 in parentheses,
                                                // column 9, and a dashed separator.
                                                bw.write(text_date+"\n");
                                                bw.write(dba_cursor.getString(8) + " ("+dba_cursor.getString(10)+")"+"\n");
                                                bw.write(dba_cursor.getString(9)+"\n");
                                                bw.write("-------------------------"+"\n");
                                                dba_cursor.moveToNext();
                                            }

                                            //close
                                            dba_cursor.close();
                                            bw.close();

                                            dba.close();
                                            // The text file is zipped to the same path
                                            // SendMailHandler_ attaches, then deleted, so only the
                                            // zip stays on storage.
                                            String[] filesToZip={Environment.getExternalStorageDirectory()+"/PrivateDiary/"+ExportToMail_FILE};
                                            new ZipFiles(filesToZip, Environment.getExternalStorageDirectory()+"/PrivateDiary/"+ExportToMail_FILE_ZIP).zip();
                                            f.delete();
                                            Log.v("Send entries by mail", "TXT file generated");
                                            SendMailHandler_.sendEmptyMessage(0);
                                        }
                                        catch (IOException ex) {
                                            String text = ex.getMessage();
                                            Log.v("Send entries by mail", text);
                                            // The failure message is stored before handler_ is
                                            // posted, so the alert shows this exception text.
                                            ErrorMessage = text;
                                            handler_.sendEmptyMessage(0);
                                        }
                                        catch (Exception ex) {
                                            String text = ex.getMessage();
                                            Log.v("Send entries by mail", text);
                                            ErrorMessage = text;
                                            handler_.sendEmptyMessage(0);
                                        }

                                        // Runs after either branch. The spinner closes whether the
                                        // mail intent or the error alert follows.
                                        dialog1.dismiss();


                                    }
                                };
                                t.setPriority(Thread.MAX_PRIORITY);
                                t.start();
                            }

                        });

                builder.setNegativeButton(getResources().getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.show();
                return true;}

        });



    }

    @Override
	public void onDestroy(){
    super.onDestroy();
    }
    
    @Override
	protected void  onPause(){
    super.onPause();
    // Paired with Funcs.PassLockerOnResume in onResume, and called on every pause of this screen.
    Funcs.PassLockerOnPause();
    }
    
    @Override
	protected void onResume(){
    super.onResume(); 
    Funcs.PassLockerOnResume(this);

    // Both Dropbox actions are disabled while no token is stored. Auth.getOAuth2Token returns the
    // token once the OAuth flow has completed and null otherwise. A non-null token is saved and
    // re-enables both actions.
    if (!dropBoxTokenExists()) {
    DropBoxCopyFilePref.setEnabled(false);
    DropBoxDownloadFiles.setEnabled(false);
    //by OAuth2
    String accessToken = Auth.getOAuth2Token(); //generate Access Token
    if (accessToken != null) {
        //Store accessToken in SharedPreferences
        SharedPreferences prefs = getSharedPreferences("app.garsanex", Context.MODE_PRIVATE);
        // apply() writes asynchronously, but the in-memory value is visible at once, so
        // dropBoxTokenExists sees it immediately.
        prefs.edit().putString("access-token", accessToken).apply();
        DropBoxCopyFilePref.setEnabled(true);
        DropBoxDownloadFiles.setEnabled(true);
    }}

    }

    @Override
	public void onStop(){
    super.onStop();
    }


    //create Pending Intent
    public void setOneTimeAlarm()
    {
        // Request code 0 with the same intent yields the same PendingIntent. Each export therefore
        // reschedules the one alarm instead of adding another.
        Intent intent = new Intent(this,timealarm.class);
        PendingIntent pendingIntent=PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        // 1000*60*15 is 900000 ms, so the alarm fires 15 minutes after the current wall-clock time
        // and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, 1000*60*15+new Date().getTime(), pendingIntent);
    }

    //Dropbox
    private String retrieveAccessToken() {
        //check if ACCESS_TOKEN is stored on previous app launches
        SharedPreferences prefs = getSharedPreferences("app.garsanex", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);

        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

    /**
     * The same lookup without logging. It gates the OAuth start and the enabled state of the
     * upload and download entries.
     */
    private boolean dropBoxTokenExists() {

        SharedPreferences prefs = getSharedPreferences("app.garsanex", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;  //return value
    }



    //Dialog windows------------------------------------------
    public void DeleteCategory()
    {
    	dba=new dbinterface(this); 
    	dba_cursor=dba.Categories_select(false);
    	
    		if(dba_cursor!=null && dba_cursor.getCount()>1)
    		{
    			final ArrayList<category> categories=new ArrayList<category>();
    			dba_cursor.moveToFirst();
				while (dba_cursor.getPosition() < dba_cursor.getCount()) {
					// Column 0 is the category id. Each category object is built through the open
					// handle before that handle is closed at the end of the method.
					categories.add(new category(dba, dba_cursor.getInt(0)));
					dba_cursor.moveToNext();
				}
				//open dialog window
				final delete_category_dialog categoryDialog = new delete_category_dialog(this,categories);
				categoryDialog.setOwnerActivity(this);
				//set on dismiss listener
				categoryDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// The dialog sets MakeDelete and selected_category. selected_category
						// indexes the same list order shown to the user.
						if(categoryDialog.MakeDelete)
						{
							category category_ = categories.get(categoryDialog.selected_category);
							dba=new dbinterface(Preferences.this);
						    //insert in backup table
						    if(category_.getGuid().length()>0)
						    {
							dba.DeletedItems_insert(Funcs.DeletedCategoryType, category_.getGuid());
							}
							dba.Category_delete(category_.getCategoryId());
							dba.close();
						}
					}
				});
				// The background uses Funcs.BorderResId, the value the theme listener sets, so
				// dialogs follow the current theme.
				categoryDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				categoryDialog.show();
  
     	   }
    		else
    		{//no user categories
    			final warning_dialog warningDialog = new warning_dialog(this,getResources().getString(R.string.Warning),getResources().getString(R.string.EmptyUserCategories),R.drawable.alert);
    			warningDialog.setOwnerActivity(this);
    			warningDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
    			warningDialog.show();	
    		}
    	// show() does not block, so the cursor and handle close while the dialog is still open.
    	// That is why the dismiss listener opens its own dbinterface.
    	dba_cursor.close(); 
		dba.close();
    }
    
    /**
     * Loads every tag and shows their names for multi-selection. When there are no tags nothing is
     * shown and the method only closes the cursor and database.
     */
    public void DeleteTag()
    {

		final ArrayList<tag> tags=new ArrayList<tag>();
    	dba=new dbinterface(this); 	
    	dba_cursor=dba.Tags_select(false);
    	if(dba_cursor!=null) {
    		if(dba_cursor.getCount()>0)
    		{
    			dba_cursor.moveToFirst();
				while (dba_cursor.getPosition() < dba_cursor.getCount()) {
					tags.add(new tag(dba, dba_cursor.getInt(0)));
					dba_cursor.moveToNext();
				}
				String[] ArrayItems=new String[tags.size()];
				for(int i=0;i<ArrayItems.length;i++)
				{
					ArrayItems[i]=tags.get(i).getName();
				}
				
				//open dialog window
				final delete_tags_dialog tagsDialog = new delete_tags_dialog(this,ArrayItems);
				tagsDialog.setOwnerActivity(this);
				//set on dismiss listener
				tagsDialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// selected_tags is a single string joined with Funcs.separate_tags_delete.
						// An empty string means nothing was chosen and no database work is done.
						if(tagsDialog.selected_tags.length()>0)
						{
							String tags_list=tagsDialog.selected_tags;
							dba=new dbinterface(Preferences.this);
							//separate tags
							StringTokenizer stringtoken_tags=new StringTokenizer(tags_list,Funcs.separate_tags_delete);
							// countTokens sizes the array exactly before the tokens are copied in
							// order.
							String[] current_tags=new String[stringtoken_tags.countTokens()];
							int d=0;
							while(stringtoken_tags.hasMoreElements())
							{
								current_tags[d]=stringtoken_tags.nextToken();
								d++;
							}
							for(int cd=0;cd<current_tags.length;cd++)
							{
								//clear
								current_tags[cd]=current_tags[cd].trim();
								if(current_tags[cd].length()>0)
								{
									//Delete all Links With RecordADD
									dba.RecordsADD_delete_By_Value("Tag", current_tags[cd]);

									//get Tag and add Guid-to backup table
									tag current_tag=new tag(dba,current_tags[cd]);
									if(current_tag.getGuid().length()>0)
									{
    				                dba.DeletedItems_insert(Funcs.DeletedTagType, current_tag.getGuid());
							        }
							        dba.Tag_delete(current_tag.getTagId());
								}							
							}
							
							dba.close();			     
						}
					}
				});

                tagsDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
				tagsDialog.show();
    		}
    	}
    	dba_cursor.close(); 
		dba.close();	
    }

    /**
     * Splits the stored weekday string with the same separator used for tags and passes the pieces
     * to the dialog as its initial selection. An empty stored string gives an empty array.
     */
    public void NotifyMeSetDayOfWeek()
    {
        String NotifyDaysOfWeek=settings.getString("NotifyDaysOfWeek","");
        //separate days
        StringTokenizer stringtoken_tags=new StringTokenizer(NotifyDaysOfWeek,Funcs.separate_tags_delete);
        String[] current_days=new String[stringtoken_tags.countTokens()];
        int d=0;
        while(stringtoken_tags.hasMoreElements())
        {
            current_days[d]=stringtoken_tags.nextToken();
            d++;
        }

        //open dialog window
        final select_day_of_week_dialog dayDialog = new select_day_of_week_dialog(this,current_days);
        dayDialog.setOwnerActivity(this);
        //set on dismiss listener
        dayDialog.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Only an OK result saves, and the dialog's selected_days string is stored as-is.
                // Cancelling leaves the old setting.
                if(dayDialog.return_OK)
                {
                    PrefEditor.putString("NotifyDaysOfWeek", dayDialog.selected_days);
                    PrefEditor.commit();
                }
            }
        });

        dayDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        dayDialog.show();
    }
    
    /**
     * Opens a time picker preset to the saved hour and minute, or to the current time when none is
     * saved, in the device's 12- or 24-hour format.
     */
    public void NotifyMeSetTime()
    {
       Calendar time = Calendar.getInstance();
		final Date notifyTime = new Date();
		notifyTime.setTime(time.getTimeInMillis());
        int hours_return=settings.getInt("NotifyTimeHours", notifyTime.getHours());
        int minutes_return=settings.getInt("NotifyTimeMinutes", notifyTime.getMinutes());

		final DiaryTimePickerDialog timeDialog = new DiaryTimePickerDialog(this,hours_return,minutes_return,DateFormat.is24HourFormat(this),getResources().getString(R.string.SelectTime));
		timeDialog.setOwnerActivity(this);
		//set on dismiss listener
		timeDialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (timeDialog.return_OK) {
					// Keeps today's date and sets the chosen hour and minute with seconds at 0.
					// The milliseconds from the moment notifyTime was created stay in the value.
					notifyTime.setHours(timeDialog.return_hours);
					notifyTime.setMinutes(timeDialog.return_minutes);
					notifyTime.setSeconds(0);

					Calendar current = Calendar.getInstance();
					Date nowtime = new Date();
					nowtime.setTime(current.getTimeInMillis());
                    //time already passed today: notify tomorrow
                    if(notifyTime.getTime()<=nowtime.getTime())
                    Funcs.SetNotification(Preferences.this,getResources().getString(R.string.NotifyMessage),notifyTime.getTime()+1000*60*60*24);
                    else Funcs.SetNotification(Preferences.this,getResources().getString(R.string.NotifyMessage),notifyTime.getTime());

					// The chosen time is saved only after the notification is set, and becomes the
					// picker's preset next time.
					PrefEditor.putInt("NotifyTimeHours", timeDialog.return_hours);
					PrefEditor.putInt("NotifyTimeMinutes", timeDialog.return_minutes);
					PrefEditor.commit();
				}
			}
		});
        timeDialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
		timeDialog.show();
    }

    /**
     * Shows a modal warning with the given text. The OK button has an empty listener, so pressing
     * it only dismisses the dialog.
     */
    public void showAlert(String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(getResources().getString(R.string.Warning));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
        alertDialog.setMessage(text);
        alertDialog.show();
    }
}
