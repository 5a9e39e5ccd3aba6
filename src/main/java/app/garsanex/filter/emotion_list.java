/*
 * Shows a grid of emoticon images and records which one the user taps. ImageAdapterEmotion builds
 * the cells from its list of drawable names. onItemClick maps the tapped position back to the same
 * list to fill ResId and smilesrc, then closes. Cancel closes without changing them, so ResId
 * stays 0 and smilesrc stays null.
 */
package app.garsanex.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import app.garsanex.R;

public class emotion_list extends Dialog implements OnClickListener,android.widget.AdapterView.OnItemClickListener
{
	private static SharedPreferences MenuSettings;

	private final ImageAdapterEmotion EmotionAdapter_;
	private Context context;	
	/**
	 * Resource id resolved at runtime from the chosen name. 0 means nothing was picked, and it is
	 * also what getIdentifier returns for a name it cannot find.
	 */
	public Integer ResId = 0;
	public String smilesrc;
	
    public emotion_list(Context context)
    {
    	super(context);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.emotion_list);
    	this.context = context;    	
    	
    	GridView gridview = (GridView) findViewById(R.id.gridviewEmotion);  
    	EmotionAdapter_ = new ImageAdapterEmotion(this.context);
    	gridview.setAdapter(EmotionAdapter_);	
    	gridview.setOnItemClickListener(this);   	
    	
    	Button buttonCancel = (Button)findViewById(R.id.buttonCancel);    	
    	buttonCancel.setOnClickListener(this);   	
    	MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);
    	if (MenuSettings.getBoolean("CheckBoxTransporantButton",false)==true)
    		buttonCancel.setBackgroundResource(R.drawable.button_states_tr);
    	else
    		buttonCancel.setBackgroundResource(R.drawable.button_states);
    }

	public void onClick(View v) 
	{		
		dismiss();
	}
	
	public class ImageAdapterEmotion extends BaseAdapter 
	{
	    public ImageAdapterEmotion(Context c) 
	    {
	        mContext = c;
	    }

	    public int getCount() 
	    {
	        // One cell per name in mThumbIds, so a new picture needs only its name added there.
	        return mThumbIds.length;
	    }

	    /**
	     * No item objects are exposed; the dialog reads mThumbIds directly by position.
	     */
	    public Object getItem(int position) 
	    {
	        return null;
	    }

	    public long getItemId(int position) 
	    {
	        return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ImageView imageView;
	        Bitmap bitmap;
	        
	        if (convertView == null) 
	        {
	            imageView = new ImageView(mContext);
	            imageView.setPadding(2,2,2,2);
	        } 
	        else 
	        {
	            imageView = (ImageView) convertView;
	        }

	        // Set for every position, so a recycled cell shows its own picture.
	        // The drawable is looked up at runtime by its "drawable/name" string in the app's
	        // own package. Every entry in mThumbIds must exist as a drawable.
	        bitmap = BitmapFactory.decodeResource(context.getResources(),context.getResources().getIdentifier(mThumbIds[position],null,context.getPackageName()));

	        // Every cell is scaled to 96 by 96 pixels with filtering, whatever size the source
	        // image has.
	        bitmap = Bitmap.createScaledBitmap(bitmap,96,96,true);

	        imageView.setImageBitmap(bitmap);
	        return imageView;
	    }
	    /**
	     * The order here sets the grid order and the meaning of each position in onItemClick. The
	     * outer dialog reads this private array directly because the adapter is an inner class.
	     */
	    private String[] mThumbIds = 
	    { 
	    	"drawable/smile_1","drawable/smile_2","drawable/smile_3","drawable/smile_4","drawable/smile_5",
	    	"drawable/smile_6","drawable/smile_7","drawable/smile_8","drawable/smile_9","drawable/smile_10",
	    	"drawable/smile_11","drawable/smile_12","drawable/smile_13","drawable/smile_14","drawable/smile_15"  	   
	    };
	    private Context mContext;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
	{
		// The position is the same grid index used by getView, so the id matches the picture shown
		// in that cell.
		ResId = context.getResources().getIdentifier(EmotionAdapter_.mThumbIds[position],null,context.getPackageName());
		smilesrc = EmotionAdapter_.mThumbIds[position];
		dismiss();	
	}
	
}
