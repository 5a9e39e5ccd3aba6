/*
 * Runs one two-way sync of the local diary database with a SOAP service on a background thread.
 * onPreExecute opens the database and raises Funcs.isSyncing. doInBackground sends pending
 * deletions, then SyncData trades entry update times, categories and tags and receives lists of
 * GUIDs. UploadEntries, DownloadEntries, UploadImages and DownloadImage then work through those
 * lists in that order. These steps share state through the instance's parallel lists: entry
 * uploads queue photos for upload, and entry downloads queue missing files for download. Failures
 * only overwrite error_message, and onPostExecute reports the last one in a dialog and may refresh
 * the list.
 */
package app.garsanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garsanex.crypto.Base64Coder;
import app.garsanex.db.add_record_collection;
import app.garsanex.db.dbinterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One instance serves one sync run, since an AsyncTask can be executed only once. The lists below
 * only grow during a run, except where CheckMediaFilesOnServer replaces the upload-image lists.
 */
class uploadentries extends AsyncTask<Void, Void, Void> {

    /**
     * Each SOAP_ACTION string is passed to HttpTransportSE.call, and the matching METHOD_NAME
     * names the request element in Funcs.NAMESPACE, so the two must stay paired.
     */
    public static String SOAP_ACTION_CheckMediaFiles = "ExampleDev.PrivateDiary.Service/CheckMediaFiles";
    public static String METHOD_NAME_CheckMediaFiles = "CheckMediaFiles";

    private static String SOAP_ACTION_UpdateEntry = "ExampleDev.PrivateDiary.Service/UpdateEntry";
    private static String METHOD_NAME_UpdateEntry = "UpdateEntry";

    public static String SOAP_ACTION_UploadImage = "ExampleDev.PrivateDiary.Service/UploadImage";
    public static String METHOD_NAME_UploadImage = "UploadImage";

    private static String SOAP_ACTION_GetEntry = "ExampleDev.PrivateDiary.Service/GetEntry";
    private static String METHOD_NAME_GetEntry = "GetEntry";

    public static String SOAP_ACTION_DownloadImage = "ExampleDev.PrivateDiary.Service/DownloadImage";
    public static String METHOD_NAME_DownloadImage = "DownloadImage";

    private static String SOAP_ACTION_SyncData = "ExampleDev.PrivateDiary.Service/SyncData";
    private static String METHOD_NAME_SyncData = "SyncData";

    public static String SOAP_ACTION_DeleteItems = "ExampleDev.PrivateDiary.Service/DeleteItems";
    public static String METHOD_NAME_DeleteItems = "DeleteItems";


    /**
     * Created in onPreExecute and closed in onPostExecute, so it is null before execute. Every
     * step in doInBackground uses this one connection.
     */
    private dbinterface dba = null;

    /**
     * Ends with a separator so a bare file name can be appended directly. The external storage
     * path is read when the task is constructed.
     */
    private String DiaryMediaDir = Environment.getExternalStorageDirectory() + File.separator +  "PrivateDiary" + File.separator + "Media" + File.separator;

    /**
     * Static, so every instance shares these and the latest constructor call overwrites them.
     * Every request sends them as user_login and user_password.
     */
    private static String user_login = "";
    private static String user_password = "";
    private int entriesCount = 0;
    /**
     * Number of entries SyncData was told to delete. DownloadEntries uses it to keep
     * isUpdateEntries true when nothing was downloaded but local entries were removed.
     */
    private int entriesForDeletingCount = 0;
    private int dialogProgressCount = 0;
    private Activity mainAct;
    private ProgressBar mProgressBar;
    /**
     * When false, onPostExecute shows nothing, and onPreExecute leaves the progress bar and the
     * keep-alive property alone. mProgressBar is only touched when this is true.
     */
    private Boolean with_interface = true;
    /**
     * Decides whether onPostExecute asks the activity to reload its list. Any reported error
     * clears it.
     */
    private boolean isUpdateEntries = true;
    /**
     * Set through SetAppIsDestoryed. While it is true, onPostExecute leaves all views and dialogs
     * alone.
     */
    private boolean isAppIsDestroyed = false;
    /**
     * Holds the last failure text, and empty means success. Later failures overwrite earlier ones,
     * and an exception without a message can leave it null, which onPostExecute handles.
     */
    private String error_message = "";
    /**
     * Entry GUIDs listed in the server's Upload_to_server node. SyncData fills this list and
     * UploadEntries sends each one.
     */
    private ArrayList<String> UploadIdsArray;
    /**
     * Entry GUIDs listed in the server's Download_from_server node, fetched one by one in
     * DownloadEntries.
     */
    private ArrayList<String> DownloadServerIdsArray;
    /**
     * Index-aligned with UploadImagesEntrieGuidArray: position i holds a stored photo value and
     * the GUID of the entry that owns it. Every add or replace must keep both lists the same
     * length.
     */
    private ArrayList<String> UploadImagesArray;
    private ArrayList<String> UploadImagesEntrieGuidArray;
    /**
     * The same pairing for downloads: a file name from the server and its entry GUID, filled by
     * DownloadEntries for files absent under DiaryMediaDir.
     */
    private ArrayList<String> DownloadImagesArray;
    private ArrayList<String> DownloadImagesEntrieGuidArray;

    private RelativeLayout progress_layout;
    private TextView textView_count;
    private TextView textView_information;
    private TextView textView_procent;

    /**
     * Only stores the arguments and creates empty lists. No database or network work happens until
     * execute runs onPreExecute.
     */
    public uploadentries(String login, String password, Activity main, Boolean with_interf, ProgressBar mProgress){

        user_login = login;
        user_password = password;
        mainAct = main;
        mProgressBar = mProgress;
        with_interface = with_interf;

        //sync
        UploadIdsArray = new ArrayList<String>();
        DownloadServerIdsArray = new ArrayList<String>();

        //images
        UploadImagesArray = new ArrayList<String>();
        UploadImagesEntrieGuidArray = new ArrayList<String>();
        DownloadImagesArray = new ArrayList<String>();
        DownloadImagesEntrieGuidArray = new ArrayList<String>();
    }

    /**
     * Asks the server which queued photos it still lacks and narrows the upload lists to that
     * answer, so UploadImages skips files already stored. Each pair is sent as EntryGuid plus
     * MediafileName, where the name is the full value stored on the record. On a transport error,
     * a SoapFault, an empty response or Resultcode -1, the lists stay as they were and every
     * queued photo is uploaded.
     */
    private void CheckMediaFilesOnServer() {
        if (UploadImagesArray.size() > 0) {
            SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_CheckMediaFiles);
            request.addProperty("user_login", user_login);
            request.addProperty("user_password", user_password);

            // The media_files container is attached to the request before it is filled. Each
            // media_file child is then added to it in list order.
            SoapObject soapObject = new SoapObject(Funcs.NAMESPACE, "media_files");
            request.addProperty("media_files", soapObject);
            String imageName = "";
            for (int i = 0; i < UploadImagesArray.size(); i++) {
                imageName = UploadImagesArray.get(i);

                SoapObject soapObject_added = new SoapObject(Funcs.NAMESPACE, "media_file");

                soapObject_added.addProperty("EntryGuid", UploadImagesEntrieGuidArray.get(i));
                soapObject_added.addProperty("MediafileName", imageName);
                soapObject.addProperty("media_file", soapObject_added);
            }

            // Every request in this class builds its envelope with these settings: SOAP 1.1,
            // implicit types and ksoap2's dotNet mode.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            // saved only gates reading the response. A failed call leaves response null, so the
            // lists are not touched.
            Boolean saved = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);
            try {
                androidHttpTransport.call(SOAP_ACTION_CheckMediaFiles, envelope);
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
                error_message = e.getMessage();
            }

            SoapObject response = null;
            if (saved) {
                try {
                    // Unlike most calls here, a SoapFault from getResponse is caught rather than
                    // propagated, so a fault only records its message.
                    response = (SoapObject) envelope.getResponse();
                } catch (SoapFault e) {
                    error_message = e.getMessage();
                }
            }

            // A Resultcode of -1 marks a server-side failure, with its text in Resultmessage. The
            // same check follows each call in this class.
            if (response != null && response.getPropertyCount() > 0) {
                if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {
                    error_message = String.valueOf(response.getProperty("Resultmessage"));
                }else{
                    // New lists replace the old ones, so a MediaFiles node with no children
                    // empties them and no image is uploaded.
                    UploadImagesArray = new ArrayList<String>();
                    UploadImagesEntrieGuidArray = new ArrayList<String>();

                    // the server returns only the media files it still needs
                    SoapObject current_object_node = (SoapObject) response.getProperty("MediaFiles");
                    for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                        SoapObject current_object_node_1 = (SoapObject) current_object_node.getProperty(i);

                        final String strMediaFileName = current_object_node_1.getPropertySafely("MediafileName").toString();
                        final String strMediaFileEntryGuid = current_object_node_1.getPropertySafely("EntryGuid").toString();
                        UploadImagesArray.add(String.valueOf(strMediaFileName));
                        UploadImagesEntrieGuidArray.add(String.valueOf(strMediaFileEntryGuid));
                    }
                }
            }
        }

    }

    /**
     * Sends every row of the local deleted-items table to the server and, only on success, removes
     * those rows locally by their value. Returns true when there is nothing to send or the server
     * accepted the batch. A transport error, an empty response or Resultcode -1 returns false,
     * which makes doInBackground skip the whole sync. A SoapFault from reading the response
     * propagates to doInBackground.
     */
    private Boolean DeleteItems() throws SoapFault {

        Boolean result = false;
        Cursor cursor = dba.DeletedItems_select();

        if (cursor != null) {

            if(cursor.getCount() > 0) {
                SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_DeleteItems);
                request.addProperty("user_login", user_login);
                request.addProperty("user_password", user_password);

                SoapObject soapObject_children = new SoapObject(Funcs.NAMESPACE, "deleted_items");
                request.addProperty("deleted_items", soapObject_children);

                // The stored count bounds the walk. moveToNext past the last row leaves the
                // position equal to the count, which ends the loop.
                int _entriesCount  = cursor.getCount();
                cursor.moveToFirst();

                while (cursor.getPosition() < _entriesCount) {

                    SoapObject soapObject_added = new SoapObject(Funcs.NAMESPACE, "deleted_item");
                    soapObject_children.addProperty("deleted_item", soapObject_added);

                    soapObject_added.addProperty("Item_type", cursor.getString(cursor.getColumnIndex("type")));
                    soapObject_added.addProperty("Item_value", cursor.getString(cursor.getColumnIndex("value")));

                    cursor.moveToNext();
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
                envelope.dotNet = true;

                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);
                SoapObject response = null;
                Boolean ok = true;

                try {
                    androidHttpTransport.call(SOAP_ACTION_DeleteItems, envelope);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                    error_message = e.getMessage();
                }

                if (ok) {
                    response = (SoapObject) envelope.getResponse();
                }

                if (response != null && response.getPropertyCount() > 0) {

                    if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {

                        result = false;
                        error_message = String.valueOf(response.getProperty("Resultmessage"));

                    } else {

                        // The same cursor is rewound and read again, so exactly the rows that were
                        // sent are removed. Items deleted after the query stay queued for the next
                        // run.
                        cursor.moveToFirst();

                        while (cursor.getPosition() < _entriesCount) {
                            dba.DeletedItems_delete(cursor.getString(cursor.getColumnIndex("value")));
                            cursor.moveToNext();
                        }

                        result = true;
                    }
                }

            }else{
                // No pending deletions counts as success, so the sync goes on.
                result = true;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Fetches each GUID from SyncData's Download_from_server list with GetEntry and writes the
     * entry into the local database. It inserts when the GUID is unknown and updates otherwise. A
     * failed call or Resultcode -1 only records the message and moves to the next GUID, while a
     * SoapFault from getResponse aborts this step and the later ones. Photo attachments whose
     * files are missing are queued for DownloadImage.
     */
    private void DownloadEntries() throws SoapFault {

        entriesCount = DownloadServerIdsArray.size();
        dialogProgressCount = 0;

        if (entriesCount > 0) {
            isUpdateEntries = true;

            for (int i = 0; i < entriesCount; i++) {

                SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_GetEntry);
                request.addProperty("user_login", user_login);
                request.addProperty("user_password", user_password);
                request.addProperty("entry_guid", DownloadServerIdsArray.get(i));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
                envelope.dotNet = true;

                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);
                SoapObject response = null;
                Boolean ok = true;

                try {
                    androidHttpTransport.call(SOAP_ACTION_GetEntry, envelope);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                    error_message = e.getMessage();
                }

                if (ok) {
                    response = (SoapObject) envelope.getResponse();
                }

                if (response != null && response.getPropertyCount() > 0) {

                    if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {

                        error_message = String.valueOf(response.getProperty("Resultmessage"));

                    } else {

                        SoapObject current_object_node = (SoapObject) response.getProperty("Entry");

                        // Date and Upd_Time must parse as long. A non-numeric value throws
                        // NumberFormatException, which doInBackground catches, ending the run.
                        String _guid = String.valueOf(current_object_node.getPropertySafely("Entry_Guid").toString());
                        long _date = Long.valueOf(current_object_node.getPropertySafely("Date").toString());

                        String _note_title = current_object_node.getPropertySafely("Note_title").toString();
                        // An empty title arrives as the literal anyType{} and is stored as an
                        // empty string. The note text gets the same treatment below.
                        if(_note_title.equals("anyType{}"))_note_title = "";

                        String _note_text = current_object_node.getPropertySafely("Note_text").toString();
                        if(_note_text.equals("anyType{}"))_note_text = "";

                        String _category = current_object_node.getPropertySafely("Category").toString();
                        long _upd_time = Long.valueOf(current_object_node.getPropertySafely("Upd_Time").toString());

                        // A return of 0 is taken to mean the GUID has no local record. A new
                        // record is then inserted and its id is used for the attachments below.
                        int _record_id = Funcs.GetIDByGuid(dba, _guid);
                        if (_record_id != 0) {
                            dba.Records_update(_record_id, _date, _note_title, _note_text, _category, _upd_time);
                        } else {
                            _record_id = (int) dba.Records_insert(0L, _date, _note_title, _note_text, _category, _upd_time, _guid);
                        }

                        //entry addrecord
                        dba.RecordsADD_deleteByRecord(_record_id);
                        // The record's attachments were just dropped, so this list from the server
                        // fully replaces them. Photo rows skipped below are therefore lost
                        // locally.
                        SoapObject current_object_node1 = (SoapObject) current_object_node.getProperty("Add_Entries");

                        for (int l = 0; l < current_object_node1.getPropertyCount(); l++) {
                            SoapObject currentNode2 = (SoapObject) current_object_node1.getProperty(l);

                            String _type = String.valueOf(currentNode2.getPropertySafely("Type").toString());
                            String _value = String.valueOf(currentNode2.getPropertySafely("Value").toString());

                            if (_type.equals("photo")) {

                                File ImageFile = new File(DiaryMediaDir + _value);
                                // A server-supplied name that resolves outside the media
                                // directory, such as ../x.jpg, is dropped. The photo row is
                                // neither queued nor stored.
                                if (!isInMediaDir(ImageFile)) {
                                    continue;
                                }
                                // Only absent files are queued, so a photo already on the device
                                // is not downloaded again. The queued name is the raw server
                                // value, which DownloadImage resolves and checks again.
                                if (!ImageFile.exists()) {
                                    DownloadImagesArray.add(_value);
                                    DownloadImagesEntrieGuidArray.add(_guid);
                                }

                                // The row stores the absolute path rather than the bare name. For
                                // example, a value of a.jpg becomes the media directory path
                                // followed by a.jpg.
                                _value = ImageFile.getAbsolutePath();
                            }
                            dba.RecordsADD_insert(0L, _record_id, _type, _value);
                        }
                    }
                }
            }
        } else {
            // With nothing downloaded, the list needs reloading only if SyncData deleted local
            // entries.
            if (entriesForDeletingCount == 0) {
                isUpdateEntries = false;
            } else {
                isUpdateEntries = true;
            }
        }
    }

    /**
     * Fetches each queued photo with DownloadImage, decodes the Base64 text and writes it under
     * DiaryMediaDir using the name the server gave. A transport error, a SoapFault, a response
     * with no properties or a failed write resets the owning entry's update time to 0, so the next
     * SyncData reports 0 for it. A Resultcode of -1 only records the message. Failures are handled
     * per image, so one failure does not stop the rest.
     */
    private void DownloadImage() {

        dialogProgressCount = 0;

        if(DownloadImagesArray.size() > 0) {

            for (int i = 0; i < DownloadImagesArray.size(); i++) {

                SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_DownloadImage);
                request.addProperty("user_login", user_login);
                request.addProperty("user_password", user_password);

                request.addProperty("entry_guid", DownloadImagesEntrieGuidArray.get(i));
                request.addProperty("image_name", DownloadImagesArray.get(i));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.implicitTypes = true;
                envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                Boolean ok = true;
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);

                try {
                    androidHttpTransport.call(SOAP_ACTION_DownloadImage, envelope);
                } catch (Exception e) {
                    dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(i), 0L);
                    e.printStackTrace();
                    error_message = e.getMessage();
                    ok = false;
                }
                SoapObject response = null;
                if (ok) {
                    try {
                        response = (SoapObject) envelope.getResponse();
                    } catch (SoapFault e) {
                        dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(i), 0L);
                        error_message = e.getMessage();
                    }
                }

                if (response != null) {
                    if (response.getPropertyCount() > 0) {

                        if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {

                            error_message = String.valueOf(response.getProperty("Resultmessage"));

                        } else {

                            final String ImageSource = response.getPropertySafely("Image").toString();

                            try {
                                // The name is checked again before writing because it came from
                                // the server. A name that escapes the directory raises IOException
                                // and takes the same reset path as a failed write.
                                File ImageFile = new File(DiaryMediaDir + DownloadImagesArray.get(i));
                                if (!isInMediaDir(ImageFile)) {
                                    throw new IOException("Invalid image name: " + DownloadImagesArray.get(i));
                                }

                                byte[] byteArray = Base64Coder.decodeLines(ImageSource);
                                OutputStream out = new FileOutputStream(ImageFile);
                                // The stream is closed in finally, so a failed write does not
                                // leave the file handle open. A missing media directory makes the
                                // FileOutputStream constructor throw FileNotFoundException.
                                try {
                                    out.write(byteArray);
                                } finally {
                                    out.close();
                                }

                            } catch (FileNotFoundException e) {
                                // FileNotFoundException is a subclass of IOException, so it must
                                // be caught first. Both branches record the message and reset the
                                // update time.
                                error_message = e.getMessage();
                                dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(i), 0L);
                            } catch (IOException e) {
                                error_message = e.getMessage();
                                dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(i), 0L);
                            }
                        }
                    } else {
                        // A response with no properties is treated as a failed download.
                        dba.Records_update_updatetime(DownloadImagesEntrieGuidArray.get(i), 0L);
                    }
                }
            }
        }
    }

    /**
     * Sends the device's entry GUIDs with their update times and media counts, plus all categories
     * and tags, then applies the server's answer. It fills UploadIdsArray and
     * DownloadServerIdsArray, inserts or updates categories and tags, and deletes the entries,
     * categories and tags the server lists. Returns true only when a response arrived without
     * Resultcode -1; on false, doInBackground runs none of the upload or download steps. A
     * SoapFault from getResponse propagates.
     */
    private Boolean SyncData() throws SoapFault {

        Boolean result = false;

        SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_SyncData);
        request.addProperty("user_login", user_login);
        request.addProperty("user_password", user_password);

        SoapObject soapObject_device_entries = new SoapObject(Funcs.NAMESPACE, "device_entries");
        request.addProperty("device_entries", soapObject_device_entries);

        Cursor cursor = dba.RecordsIDs_select(false);
        if (cursor != null && cursor.getCount() > 0) {
            int _entriesCount  = cursor.getCount();
            cursor.moveToFirst();

            while (cursor.getPosition() < _entriesCount) {

                String __guid = cursor.getString(cursor.getColumnIndex("guid"));

                // Each entry_update_time node carries the GUID, the stored upd_time and the media
                // count for that GUID. These are the values DownloadImage and UploadImages alter
                // on failure.
                SoapObject soapObject_entry_update_time = new SoapObject(Funcs.NAMESPACE, "entry_update_time");

                soapObject_entry_update_time.addProperty("Guid", __guid);
                soapObject_entry_update_time.addProperty("Update_Time", cursor.getLong(cursor.getColumnIndex("upd_time")));
                soapObject_entry_update_time.addProperty("MediaCount", Funcs.GetEntryMediaCount(dba, __guid));

                soapObject_device_entries.addProperty("entry_update_time", soapObject_entry_update_time);

                cursor.moveToNext();
            }
        }
        cursor.close();


        SoapObject soapObject_device_categories = new SoapObject(Funcs.NAMESPACE, "device_categories");
        request.addProperty("device_categories", soapObject_device_categories);
        Cursor cursor_Categories = dba.Categories_select(false);

        if (cursor_Categories != null && cursor_Categories.getCount() > 0) {

            cursor_Categories.moveToFirst();
            while (cursor_Categories.getPosition() < cursor_Categories.getCount()) {
                SoapObject soapObject_category = new SoapObject(Funcs.NAMESPACE, "category");
                soapObject_device_categories.addProperty("category", soapObject_category);

                soapObject_category.addProperty("Category_name", cursor_Categories.getString(cursor_Categories.getColumnIndex("category_name")));
                soapObject_category.addProperty("Category_guid", cursor_Categories.getString(cursor_Categories.getColumnIndex("guid")));

                cursor_Categories.moveToNext();
            }
        }
        cursor_Categories.close();

        SoapObject soapObject_device_tags = new SoapObject(Funcs.NAMESPACE, "device_tags");
        request.addProperty("device_tags", soapObject_device_tags);
        Cursor cursor_tags = dba.Tags_select(false);

        if (cursor_tags != null && cursor_tags.getCount() > 0) {

            cursor_tags.moveToFirst();
            while (cursor_tags.getPosition() < cursor_tags.getCount()) {
                SoapObject soapObject_tag = new SoapObject(Funcs.NAMESPACE, "tag");

                soapObject_device_tags.addProperty("tag", soapObject_tag);

                soapObject_tag.addProperty("Tag_name", cursor_tags.getString(cursor_tags.getColumnIndex("tag_name")));
                soapObject_tag.addProperty("Tag_guid", cursor_tags.getString(cursor_tags.getColumnIndex("guid")));

                cursor_tags.moveToNext();
            }
        }
        cursor_tags.close();

        request.addProperty("ishash", 0);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);
        SoapObject response = null;
        Boolean ok = true;

        try {
            androidHttpTransport.call(SOAP_ACTION_SyncData, envelope);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            error_message = e.getMessage();
        }

        if (ok) {
            response = (SoapObject) envelope.getResponse();
        }

        if (response != null && response.getPropertyCount() > 0) {

            if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {

                result = false;
                error_message = String.valueOf(response.getProperty("Resultmessage"));

            } else {

                // Each child of Upload_to_server and Download_from_server is read as a plain GUID
                // string. Duplicates are kept, so a GUID listed twice is sent or fetched twice.
                SoapObject current_object_node = (SoapObject) response.getProperty("Upload_to_server");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    String current_entrie_guid = String.valueOf(current_object_node.getProperty(i).toString());
                    UploadIdsArray.add(current_entrie_guid);
                }

                current_object_node = (SoapObject) response.getProperty("Download_from_server");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    String current_entrie_guid = String.valueOf(current_object_node.getProperty(i).toString());
                    DownloadServerIdsArray.add(current_entrie_guid);

                }

                current_object_node = (SoapObject) response.getProperty("Download_categories");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject currentNode = (SoapObject) current_object_node.getProperty(i);

                    dba.Category_insert(String.valueOf(currentNode.getPropertySafely("Category_name").toString()),
                            String.valueOf(currentNode.getPropertySafely("Category_guid").toString()));
                }

                current_object_node = (SoapObject) response.getProperty("Download_tags");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject currentNode = (SoapObject) current_object_node.getProperty(i);

                    dba.Tag_insert(0,
                            String.valueOf(currentNode.getPropertySafely("Tag_name").toString()),
                            String.valueOf(currentNode.getPropertySafely("Tag_guid").toString()));
                }

                current_object_node = (SoapObject) response.getProperty("Update_categories");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject currentNode = (SoapObject) current_object_node.getProperty(i);

                    // Update nodes carry a category name and a GUID, and Category_update_Guid
                    // receives both. This matches the name and GUID pairing sent up in
                    // device_categories.
                    dba.Category_update_Guid(String.valueOf(currentNode.getPropertySafely("Category_name").toString()),
                            String.valueOf(currentNode.getPropertySafely("Category_guid").toString()));
                }

                current_object_node = (SoapObject) response.getProperty("Update_tags");
                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject currentNode = (SoapObject) current_object_node.getProperty(i);

                    dba.Tag_update_Guid(0,
                            String.valueOf(currentNode.getPropertySafely("Tag_name").toString()),
                            String.valueOf(currentNode.getPropertySafely("Tag_guid").toString()));
                }

                current_object_node = (SoapObject) response.getProperty("Delete_entry");
                // Stored for DownloadEntries, which uses it to decide whether the list needs
                // reloading.
                entriesForDeletingCount = current_object_node.getPropertyCount();

                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {

                    String current_entrie_guid = String.valueOf(current_object_node.getProperty(i).toString());

                    int _record_id = Funcs.GetIDByGuid(dba, current_entrie_guid);
                    // Attachments are read after the record row is deleted but before
                    // RecordsADD_deleteByRecord, so the photo paths are still available. Swapping
                    // those two RecordsADD steps would leave the files on disk.
                    dba.Records_delete(_record_id);
                    add_record_collection AddRecords = new add_record_collection(dba);

                    for (String photo_path : AddRecords.GetAddRecordsValueArray(_record_id, "photo")) {
                        // Only paths containing PrivateDiary are deleted, so photos referenced
                        // from elsewhere on the device, such as a content URI, are left in place.
                        if (photo_path.contains("PrivateDiary")) {
                            File photo_file = new File(photo_path);
                            if (photo_file.exists()) {
                                photo_file.delete();
                            }
                        }
                    }

                    dba.RecordsADD_deleteByRecord(_record_id);
                }

                current_object_node = (SoapObject) response.getProperty("Delete_category");

                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject current_category_node = (SoapObject) current_object_node.getProperty(i);
                    String category_name= String.valueOf(current_category_node.getPropertySafely("Category_name").toString());
                    dba.Category_delete_by_name(category_name);
                }

                current_object_node = (SoapObject) response.getProperty("Delete_tag");

                for (int i = 0; i < current_object_node.getPropertyCount(); i++) {
                    SoapObject current_tag_node = (SoapObject) current_object_node.getProperty(i);
                    String tag_name= String.valueOf(current_tag_node.getPropertySafely("Tag_name").toString());

                    dba.Tag_delete_by_name(tag_name);
                    // Besides the tag itself, every attachment of type Tag with that name is
                    // removed, so no entry keeps a reference to it.
                    dba.RecordsADD_delete_By_Value("Tag",tag_name);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Sends each GUID from UploadIdsArray with UpdateEntry, taking the entry fields and its
     * attachments from the local database. A GUID with no local row is skipped without a request.
     * Failures only set error_message and nothing is marked for retry here. Photo attachments are
     * queued in the upload-image lists as a side effect, which UploadImages later depends on.
     */
    private void UploadEntries() throws SoapFault {

        entriesCount = UploadIdsArray.size();

        dialogProgressCount = 0;
        if (entriesCount > 0) {

            for (int j = 0; j < entriesCount; j++) {

                Cursor cursor = dba.Records_select_By_GUID(UploadIdsArray.get(j), false);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_UpdateEntry);
                    request.addProperty("user_login", user_login);
                    request.addProperty("user_password", user_password);

                    request.addProperty("entry_guid", UploadIdsArray.get(j));
                    // Every field, including date and upd_time, is read from the cursor as a
                    // string and sent that way.
                    request.addProperty("date", cursor.getString(cursor.getColumnIndex("date")));
                    request.addProperty("note_title", cursor.getString(cursor.getColumnIndex("note_title")));

                    request.addProperty("note_text", cursor.getString(cursor.getColumnIndex("note_text")));

                    request.addProperty("category", cursor.getString(cursor.getColumnIndex("category")));
                    request.addProperty("upd_time", cursor.getString(cursor.getColumnIndex("upd_time")));
                    SoapObject soapObject_children = new SoapObject(Funcs.NAMESPACE, "add_entries");
                    request.addProperty("add_entries", soapObject_children);

                    Cursor cursor1 = dba.RecordsADD_Select_By_Record_ID(cursor.getInt(cursor.getColumnIndex("_id")));
                    cursor1.moveToFirst();


                    while (cursor1.getPosition() < cursor1.getCount()) {

                        String Type = cursor1.getString(cursor1.getColumnIndex("type"));
                        String Value = cursor1.getString(cursor1.getColumnIndex("value"));

                        SoapObject soapObject_added = new SoapObject(Funcs.NAMESPACE, "add_entry");
                        // Entry_Guid is sent empty on each attachment. The entry itself is
                        // identified by entry_guid on the request.
                        soapObject_added.addProperty("Entry_Guid", "");

                        // photos are sent by file name only; the image itself is uploaded later
                        if (Type.equals("photo")) {
                            UploadImagesArray.add(Value);
                            UploadImagesEntrieGuidArray.add(UploadIdsArray.get(j));
                            Value = Value.substring(Value.lastIndexOf("/") + 1, Value.length()).replace("%20", " ");
                        }
                        soapObject_added.addProperty("Type", Type);
                        soapObject_added.addProperty("Value", Value);
                        soapObject_children.addProperty("add_entry", soapObject_added);

                        cursor1.moveToNext();
                    }
                    cursor1.close();

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.implicitTypes = true;
                    envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
                    envelope.dotNet = true;

                    envelope.setOutputSoapObject(request);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);
                    SoapObject response = null;
                    Boolean ok = true;

                    try {
                        androidHttpTransport.call(SOAP_ACTION_UpdateEntry, envelope);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ok = false;
                        error_message = e.getMessage();
                    }

                    if (ok) {
                        response = (SoapObject) envelope.getResponse();
                    }

                    if (response != null && response.getPropertyCount() > 0) {

                        if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {

                            error_message = String.valueOf(response.getProperty("Resultmessage"));

                        }
                    }
                }

                // The outer cursor is closed whether or not it had a row.
                cursor.close();

            }

        }
    }

    /**
     * Uploads each queued photo as a Base64 JPEG after CheckMediaFilesOnServer drops those the
     * server already has. Each image is requested at 2000 by 2000 through Funcs.showImageFunc,
     * then downscaled and compressed before sending. When a send fails, the owning entry's update
     * time is set to the current time, so the next SyncData reports a newer time for it. An image
     * that cannot be loaded is skipped.
     */
    private void UploadImages() {

        dialogProgressCount = 0;

        if (UploadImagesArray.size() > 0) {

            CheckMediaFilesOnServer();
        }

        if(UploadImagesArray.size() > 0) {

            for (int i = 0; i < UploadImagesArray.size(); i++) {

                Bitmap bitmap = null;
                String ImagePath = UploadImagesArray.get(i);
                try {
                    if (ImagePath.startsWith("content://")) {
                        ImagePath = Funcs.getRealPathFromURI(Uri.parse(ImagePath), mainAct);
                    } else {
                        ImagePath = ImagePath.replace("file://", "").replace("%20", " ");
                    }

                    int picture_width = 2000;
                    int picture_height = 2000;
                    bitmap = Funcs.showImageFunc(ImagePath, picture_width, picture_height);
                } catch (Exception e) {
                    // Any exception while resolving or loading records a missing-image message and
                    // leaves bitmap null, so the loop moves on without a request.
                    error_message = "Image: "+ImagePath+" not exist";
                }

                if(bitmap != null){
                    // Quality stays 99 for images already within 1200 by 1200 and drops to 92 when
                    // they are scaled down.
                    int mImageQualityPerc = 99;

                    int img_w = bitmap.getWidth();
                    int img_h = bitmap.getHeight();

                    int picture_width = 1200;
                    int picture_height = 1200;

                    // downscale large images so the longer side fits into 1200 px
                    if(img_w > picture_width || img_h > picture_height) {
                        mImageQualityPerc = 92;

                        float scale;
                        // Scale is taken from the longer side. 3000 by 2000 gives 1200/3000 = 0.4,
                        // so 1200 by 800; 1000 by 1500 gives 0.8, so 800 by 1200. A square image
                        // takes the height branch, so 1500 by 1500 ends at 1200 by 1200.
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            scale = ((float) picture_height / (float) img_w);
                        } else {
                            scale = ((float) picture_width / (float) img_h);
                        }
                        img_w = Math.round(img_w * scale);
                        img_h = Math.round(img_h * scale);

                        // The last argument, false, turns off bilinear filtering while scaling.
                        bitmap = Bitmap.createScaledBitmap(bitmap, img_w, img_h, false);
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, mImageQualityPerc, stream);
                    String ImageSource = Base64Coder.encodeLines(stream.toByteArray());
                    String ImageName = ImagePath.substring(ImagePath.lastIndexOf("/") + 1, ImagePath.length());
                    String entrie_guid = UploadImagesEntrieGuidArray.get(i);

                    SoapObject request = new SoapObject(Funcs.NAMESPACE, METHOD_NAME_UploadImage);

                    request.addProperty("user_login", user_login);
                    request.addProperty("user_password", user_password);

                    request.addProperty("entry_guid", entrie_guid);
                    request.addProperty("image_name", ImageName);
                    request.addProperty("image_source", ImageSource);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.implicitTypes = true;
                    envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
                    envelope.dotNet = true;

                    envelope.setOutputSoapObject(request);

                    Boolean ok = true;
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(Funcs.URL);

                    try {
                        androidHttpTransport.call(SOAP_ACTION_UploadImage, envelope);
                    } catch (Exception e) {
                        // Stamping the current time on any failure makes the entry look locally
                        // changed, so a later SyncData reports it with a newer time.
                        dba.Records_update_updatetime(entrie_guid, System.currentTimeMillis());
                        e.printStackTrace();
                        error_message = e.getMessage();
                        ok = false;
                    }
                    SoapObject response = null;
                    if (ok) {
                        try {
                            response = (SoapObject) envelope.getResponse();
                        } catch (SoapFault e) {
                            dba.Records_update_updatetime(entrie_guid, System.currentTimeMillis());
                            error_message = e.getMessage();
                        }
                    }

                    if (response != null) {
                        if (response.getPropertyCount() > 0) {

                            if (String.valueOf(response.getProperty("Resultcode")).equals("-1")) {
                                error_message = String.valueOf(response.getProperty("Resultmessage"));
                                dba.Records_update_updatetime(entrie_guid, System.currentTimeMillis());
                            }
                        } else {
                            dba.Records_update_updatetime(entrie_guid, System.currentTimeMillis());
                        }
                    }
                    // The stream and the bitmap are released after each image, and bitmap must not
                    // be used after recycle.
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Called by the owner when its activity is gone. onPostExecute then skips all view and dialog
     * work but still clears Funcs.isSyncing.
     */
    public void SetAppIsDestoryed(boolean state){
        isAppIsDestroyed = state;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, against the media
     * directory plus a trailing separator. The separator keeps a sibling such as Media2 from
     * matching, and the directory itself does not match either. Any IOException counts as outside.
     * For example, DiaryMediaDir + ../x.jpg resolves into the parent PrivateDiary directory and
     * returns false.
     */
    private boolean isInMediaDir(File file) {
        try {
            String base = new File(DiaryMediaDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the worker thread. The three Funcs helpers run first, before DeleteItems and
     * SyncData read guid columns from the same database. The steps then run strictly in order: a
     * failed DeleteItems skips everything, and a failed SyncData skips the transfers. UploadImages
     * and DownloadImage come last because UploadEntries and DownloadEntries fill their lists. Any
     * exception ends the remaining steps and its message becomes error_message.
     */
    @Override
    protected Void doInBackground(Void... vd) {

        try {

            Funcs.MakeGUIDS(dba);
            Funcs.MakeCategoriesGUIDS(dba);
            Funcs.MakeTagsGUIDS(dba);

            if(DeleteItems()) {

                if (SyncData()) {
                    UploadEntries();

                    DownloadEntries();

                    UploadImages();

                    DownloadImage();

                }
            }
        } catch (SoapFault exception) {
            exception.printStackTrace();
            error_message = exception.getMessage();
        }catch (Exception e) {
            e.printStackTrace();
            error_message = e.getMessage();
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. It closes the database and clears
     * Funcs.isSyncing, and touches views only when with_interface is true and the app was not
     * marked destroyed. Any non-empty error_message shows a dialog and suppresses the list reload.
     */
    @Override
    protected void onPostExecute(Void vd) {

        dba.close();

        // An exception whose getMessage is null leaves error_message null. This line gives the
        // dialog a text and keeps length() from failing.
        if(error_message == null)error_message = "Unrecognized error.";
        if (with_interface && !isAppIsDestroyed) {
            mProgressBar.setVisibility(View.GONE);

            if (error_message.length() > 0) {
                isUpdateEntries = false;
                if (with_interface) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mainAct).create();
                    alertDialog.setTitle(mainAct.getResources().getString(R.string.Warning));
                    String _button = "OK";
                    // Credential failures are detected by this text in the message. The positive
                    // button then reads as the change label and opens sign_in, and a cancel button
                    // is added. Every other error is shown as the generic service-unavailable
                    // string instead of its own text.
                    if (error_message.contains("Invalid username or password")) {
                        _button = mainAct.getResources().getString(R.string.change).toUpperCase(Locale.getDefault());
                    }else{
                        error_message = mainAct.getResources().getString(R.string.ServiceIsUnavailable);
                    }

                    // The listener reads error_message when clicked. Other errors were replaced
                    // above, so only a credential failure still contains the text and starts
                    // sign_in.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, _button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (error_message.contains("Invalid username or password")) {
                                Intent intent = new Intent();
                                intent.setClass(mainAct, sign_in.class);
                                mainAct.startActivity(intent);
                            }
                        }
                    });

                    if (error_message.contains("Invalid username or password")) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mainAct.getResources().getString(R.string.CancelString).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    alertDialog.setMessage(error_message);
                    alertDialog.show();
                }
            }

            // The reload requires mainAct to be an instance of main, because the call goes through
            // a cast.
            if (isUpdateEntries) {

                ((main) mainAct).ShowList();
            }

        }
        Log.e("SYNC", "STOP THREAD");
        // Cleared on every path that reaches here, with or without an interface.
        Funcs.isSyncing = false;

    }

    /**
     * Runs on the UI thread before doInBackground, so dba exists before any step uses it.
     */
    @Override
    protected void onPreExecute() {
        dba = new dbinterface(mainAct);
        // Raised here and cleared only in onPostExecute.
        Funcs.isSyncing=true;
        Log.e("SYNC", "START THREAD");
        if (with_interface) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Sets the JVM-wide http.keepAlive property, which turns off connection reuse for
            // HttpURLConnection across the whole process. It is set only when with_interface is
            // true.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
