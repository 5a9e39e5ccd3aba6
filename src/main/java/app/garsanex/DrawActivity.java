/*
 * A full-screen drawing screen where the user paints with chosen colors and brush sizes. The
 * result is saved as a PNG into the PrivateDiary/Media folder on external storage. onCreate picks
 * a file name and publishes it in Funcs.NewDrawImageFileName. The save paths return that name
 * under the extra DrawBitmap, with RESULT_OK or RESULT_CANCELED depending on whether the write
 * worked. ExitMethod records how the screen is left: onDestroy saves on its own only when neither
 * close-and-save nor the save prompt was used, and otherwise clears the shared name. Pause and
 * resume are forwarded to the pass-code locker in Funcs.
 */
package app.garsanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import app.garsanex.filter.yes_no_dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class DrawActivity extends Activity implements OnClickListener
{
    private DrawingView drawView;
    private ImageView currPaint, newBtn, backLogo;
    private ImageView drawBtn, eraseBtn, closeBtn, saveAndExitBtn;
    /**
     * Brush sizes are read once from integer resources in onCreate and reused by both the brush
     * and eraser choosers.
     */
    private float smallBrush, mediumBrush, largeBrush;
    /**
     * Fixed in onCreate, so every save made by this screen instance overwrites the same file.
     */
    private String imageFileName;
    private SharedPreferences MenuSettings;
    private Boolean isFinish = false;
    /**
     * Static, so it is shared by all instances and reassigned by each onCreate. SaveDraw writes
     * into whatever it last pointed to.
     */
    private static File DiaryMediaDir;

    private static String PrivateDiary_DIR = "PrivateDiary";
    private static String IMAGE_DIR = PrivateDiary_DIR + File.separator + "Media";
    /**
     * Stays empty until the screen is left through close-and-save or the save prompt. onDestroy
     * treats the empty value as the signal to save on its own.
     */
    private String ExitMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Applied only when a pass code is required and on Honeycomb or later. FLAG_SECURE keeps
        // the window's content out of screenshots and non-secure displays.
        if(Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_draw);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        DiaryMediaDir = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIR);
        if(!DiaryMediaDir.exists()) DiaryMediaDir.mkdir();

        // Milliseconds since the epoch plus .DIARY, e.g. 1400000000000.DIARY. The backup task
        // finds Media files by this suffix.
        imageFileName = new Date().getTime() + ".DIARY";
        Funcs.NewDrawImageFileName = imageFileName;

        drawView = (DrawingView) findViewById(R.id.drawing);

        LinearLayout paintLayout = (LinearLayout) findViewById(R.id.paint_colors);
        // The first swatch in the palette starts as the selected color and is marked pressed;
        // paintClicked later moves the pressed image between swatches.
        currPaint = (ImageView) paintLayout.getChildAt(0);
        currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));

        smallBrush = getResources().getInteger(R.integer.small_size);
        mediumBrush = getResources().getInteger(R.integer.medium_size);
        largeBrush = getResources().getInteger(R.integer.large_size);

        drawBtn = (ImageView) findViewById(R.id.draw_btn);
        drawBtn.setOnClickListener(this);

        drawView.setBrushSize(smallBrush);

        eraseBtn = (ImageView) findViewById(R.id.erase_btn);
        eraseBtn.setOnClickListener(this);

        newBtn = (ImageView) findViewById(R.id.new_btn);
        newBtn.setOnClickListener(this);

        saveAndExitBtn = (ImageView) findViewById(R.id.IBCloseAndSave);
        saveAndExitBtn.setOnClickListener(this);

        closeBtn = (ImageView) findViewById(R.id.IBClose);
        closeBtn.setOnClickListener(this);

        // back_logo works as a second close button: onClick handles it like IBClose and opens the
        // save prompt.
        backLogo = (ImageView) findViewById(R.id.back_logo);
        backLogo.setOnClickListener(this);

        MenuSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        TableLayout mainDrawLayout = (TableLayout) findViewById(R.id.MainDrawLayout);

        // Color.parseColor throws IllegalArgumentException if Funcs.MainBackGroundColor is not a
        // color string it understands, such as #RRGGBB.
        mainDrawLayout.setBackgroundColor(Color.parseColor(Funcs.MainBackGroundColor));

        // The theme preference is stored as a string, and Integer.valueOf throws
        // NumberFormatException if it is not numeric. Theme 0 gets the default button look; any
        // other id gets the alternate one.
        int Themeid = Integer.valueOf(MenuSettings.getString("ChangeTheme", "0"));

        // The transparent-button setting takes priority: when it is on, the theme id is never
        // consulted for the buttons.
        if(MenuSettings.getBoolean("CheckBoxTransporantButton", false))
        {
            ((ImageButton) findViewById(R.id.draw_btn)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton) findViewById(R.id.erase_btn)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton) findViewById(R.id.new_btn)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton) findViewById(R.id.IBClose)).setBackgroundResource(R.drawable.main_button_states_tr);
            ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_tr);
        }
        else
        {
            if(Themeid == 0)
            {
                ((ImageButton) findViewById(R.id.draw_btn)).setBackgroundResource(R.drawable.main_button_states);
                ((ImageButton) findViewById(R.id.erase_btn)).setBackgroundResource(R.drawable.main_button_states);
                ((ImageButton) findViewById(R.id.new_btn)).setBackgroundResource(R.drawable.main_button_states);
                ((ImageButton) findViewById(R.id.IBClose)).setBackgroundResource(R.drawable.main_button_states);
                ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states);
            }
            else
            {
                ((ImageButton) findViewById(R.id.draw_btn)).setBackgroundResource(R.drawable.main_button_states_nd);
                ((ImageButton) findViewById(R.id.erase_btn)).setBackgroundResource(R.drawable.main_button_states_nd);
                ((ImageButton) findViewById(R.id.new_btn)).setBackgroundResource(R.drawable.main_button_states_nd);
                ((ImageButton) findViewById(R.id.IBClose)).setBackgroundResource(R.drawable.main_button_states_nd);
                ((ImageButton) findViewById(R.id.IBCloseAndSave)).setBackgroundResource(R.drawable.main_button_states_nd);
            }
        }
    }

    /**
     * Any swatch tap leaves erase mode and restores the last drawing size, even a tap on the
     * swatch already selected. Only a different swatch changes the color, which is taken from that
     * view's tag string, and moves the pressed marker to it.
     */
    public void paintClicked(View view)
    {
        drawView.setErase(false);
        drawView.setBrushSize(drawView.getLastBrushSize());

        if(view != currPaint)
        {
            ImageButton imgView = (ImageButton) view;
            String color = view.getTag().toString();
            drawView.setColor(color);

            imgView.setImageDrawable(getResources().getDrawable(R.drawable.paint_pressed));
            currPaint.setImageDrawable(getResources().getDrawable(R.drawable.paint));
            currPaint = imgView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onClick(View view)
    {
        // Only the brush and eraser branches build a chooser dialog, and both share the styling
        // and show() at the end. Every other branch returns first, so chooser is not null when
        // those last lines run.
        Dialog chooser = null;

        if(view.getId() == R.id.draw_btn)
        {
            chooser = new Dialog(DrawActivity.this);
            chooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
            chooser.setContentView(R.layout.brush_chooser);

            final Dialog finalChooser = chooser;

            ImageButton smallBtn = (ImageButton) chooser.findViewById(R.id.small_brush);
            smallBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawView.setErase(false);
                    drawView.setBrushSize(smallBrush);
                    // Recording the size as the last brush size is what lets a later color tap
                    // return to it after erasing.
                    drawView.setLastBrushSize(smallBrush);
                    finalChooser.dismiss();
                }
            });

            ImageButton mediumBtn = (ImageButton) chooser.findViewById(R.id.medium_brush);
            mediumBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawView.setErase(false);
                    drawView.setBrushSize(mediumBrush);
                    drawView.setLastBrushSize(mediumBrush);
                    finalChooser.dismiss();
                }
            });

            ImageButton largeBtn = (ImageButton) chooser.findViewById(R.id.large_brush);
            largeBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawView.setErase(false);
                    drawView.setBrushSize(largeBrush);
                    drawView.setLastBrushSize(largeBrush);
                    finalChooser.dismiss();
                }
            });

        }
        else if(view.getId() == R.id.erase_btn)
        {
            chooser = new Dialog(DrawActivity.this);
            chooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
            chooser.setContentView(R.layout.eraser_chooser);

            final Dialog finalChooser = chooser;

            ImageButton smallBtn = (ImageButton) chooser.findViewById(R.id.small_brush);
            smallBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Eraser sizes never call setLastBrushSize. So after erasing, a color tap goes
                    // back to the last drawing size, not the eraser size.
                    drawView.setErase(true);
                    drawView.setBrushSize(smallBrush);
                    finalChooser.dismiss();
                }
            });

            ImageButton mediumBtn = (ImageButton) chooser.findViewById(R.id.medium_brush);
            mediumBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawView.setErase(true);
                    drawView.setBrushSize(mediumBrush);
                    finalChooser.dismiss();
                }
            });

            ImageButton largeBtn = (ImageButton) chooser.findViewById(R.id.large_brush);
            largeBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    drawView.setErase(true);
                    drawView.setBrushSize(largeBrush);
                    finalChooser.dismiss();
                }
            });
        }
        else if(view.getId() == R.id.new_btn)
        {
            final yes_no_dialog app_dialog = new yes_no_dialog(DrawActivity.this, getResources().getString(R.string.NewDrawingTitle), getResources().getString(R.string.NewDrawingMessage), R.drawable.drw_new_small);
            app_dialog.setOwnerActivity(DrawActivity.this);
            app_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // The canvas is cleared only when the dialog was dismissed with isApply set;
                    // dismissing any other way keeps the drawing.
                    if(app_dialog.isApply)
                    {
                        drawView.startNew();
                    }
                }
            });

            app_dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
            app_dialog.show();
            return;
        }
        else if(view.getId() == R.id.IBClose || view.getId() == R.id.back_logo)
        {
            showSaveAlert();
            return;
        }
        else if(view.getId() == R.id.IBCloseAndSave)
        {
            // SaveDraw takes its bitmap from getDrawingCache, so the cache must be enabled first.
            // It is destroyed afterwards to free that bitmap.
            drawView.setDrawingCacheEnabled(true);

            // Setting ExitMethod before finishing stops onDestroy from saving the same image a
            // second time; onDestroy will instead clear Funcs.NewDrawImageFileName.
            ExitMethod = "CloseAndSave";
            boolean saved = SaveDraw();

            drawView.destroyDrawingCache();

            Intent intent = new Intent();
            intent.putExtra("DrawBitmap", imageFileName);
            // The file name is returned even when saving failed. RESULT_CANCELED then tells the
            // caller no file was kept, since SaveDraw deletes it.
            setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);

            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            return;
        }
        else
        {
            return;
        }

        chooser.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        chooser.show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is caught here so it opens the save prompt instead of leaving the screen directly.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            showSaveAlert();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showSaveAlert()
    {
        // ExitMethod is set as soon as the prompt opens. Once it has been shown, onDestroy never
        // saves on its own, even if the user answers no.
        ExitMethod = "showSaveAlert";
        final yes_no_dialog app_dialog = new yes_no_dialog(DrawActivity.this, getResources().getString(R.string.Save), getResources().getString(R.string.SaveChanges), R.drawable.save_title);
        app_dialog.setOwnerActivity(DrawActivity.this);
        app_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if(app_dialog.isApply)
                {

                    drawView.setDrawingCacheEnabled(true);
                    boolean saved = SaveDraw();
                    drawView.destroyDrawingCache();

                    Intent intent = new Intent();
                    intent.putExtra("DrawBitmap", imageFileName);
                    setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);
                    finish();
                    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }

                // These lines run for both answers. A no answer therefore leaves without saving
                // and without setting a result, so the caller gets the activity's default
                // RESULT_CANCELED.
                drawView.destroyDrawingCache();
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        app_dialog.getWindow().setBackgroundDrawableResource(Funcs.BorderResId);
        app_dialog.show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // An empty ExitMethod means the screen is being destroyed without going through either
        // exit path. The drawing is then saved silently, and Funcs.NewDrawImageFileName keeps the
        // name only if that write worked.
        if(ExitMethod.length() == 0)
        {
            drawView.setDrawingCacheEnabled(true);

            if(!SaveDraw())
                Funcs.NewDrawImageFileName = "";

            drawView.destroyDrawingCache();
        }
        else
        {
            Funcs.NewDrawImageFileName = "";
        }
    }

    /**
     * Writes the view's drawing cache as a PNG to DiaryMediaDir under imageFileName. It returns
     * true only when compress succeeds and the stream closes cleanly. Callers must enable the
     * drawing cache first: a null cache bitmap throws NullPointerException inside the try, which
     * is caught and counts as a failed save. The quality argument 0 has no effect for lossless
     * PNG.
     */
    private boolean SaveDraw()
    {
        boolean saved = false;
        Bitmap saveBitmap;
        saveBitmap = drawView.getDrawingCache();

        File imageFile = new File(DiaryMediaDir, imageFileName);
        FileOutputStream fout = null;

        try
        {
            fout = new FileOutputStream(imageFile);
            saved = saveBitmap.compress(Bitmap.CompressFormat.PNG, 0, fout);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(fout != null)
            {
                try
                {
                    fout.close();
                }
                catch(IOException e)
                {
                    // A failed close can leave buffered bytes unwritten, so the save counts as
                    // failed and the file is removed below.
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        // Deleting on any failure means no partial image stays in the Media folder for the backup
        // to pick up.
        if(!saved)
            imageFile.delete();
        return saved;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause is reported to the shared pass-code locker in Funcs, and each resume passes
        // this activity to it as well.
        Funcs.PassLockerOnPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Funcs.PassLockerOnResume(DrawActivity.this);
    }

}
