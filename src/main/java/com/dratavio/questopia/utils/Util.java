/*
 * Static helpers for an Android quiz game that compose, scale, round-corner and sepia-tint
 * bitmaps, fetch images over a URL, store them as hidden PNG files or as a Base64 string in
 * preferences, and show game dialogs, a feed dialog and broadcasts that close activities.
 * savePortrait uses getBitmap and bitmapToBase64 to fill the preference key "portrait_baseb4_str",
 * which base64ToBitmap reads back. downloadOptionPcitures fetches pictures with getBitmap on the
 * GBExecutionPool executor and saves them through writeBitmapToExternalStorageAsPNG. That method
 * uses the same "/." + name + ".png" naming that getBitmapFromDevice and the download check read.
 * Every method is static and the class holds no fields.
 */
package com.dratavio.questopia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.BrickShopActivity;
import com.dratavio.questopia.LoginActivity;
import com.dratavio.questopia.R;
import com.dratavio.questopia.WareHouseActivity;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.Tower;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Util {


	/**
	 * merge two bitmaps
	 * @param bmp1 bitmap1
	 * @param bmp2 bitmap2
	 * @param bmpMaster canvas to draw on, created if null
	 * @param marginLeft bmp2 draw in X 
	 * @param marginTop bmp2 draw in Y
	 * @return merged bitmap, or null if either bitmap is null
	 */
	public static Bitmap getMergerBitmap(Bitmap bmp1,Bitmap bmp2,Canvas bmpMaster,int marginLeft,int marginTop){

		// A null input on either side returns null before any bitmap is allocated.
		if(bmp1 == null || bmp2 == null){
			return null;
		}

		Bitmap canvas_temp = null;
		int tempW=Math.max(bmp1.getWidth(),bmp2.getWidth());
		int tempH=Math.max(bmp1.getHeight(),bmp2.getHeight());

		// The mutable ARGB_8888 copy leaves bmp1 untouched and fixes the result at bmp1's size, so
		// bmp2 is clipped at its edges: a 100x100 bmp1 with a 50x50 bmp2 at (80,80) shows only a
		// 20x20 corner of bmp2.
		canvas_temp = bmp1.copy(Bitmap.Config.ARGB_8888, true);
		if(bmpMaster == null){
			bmpMaster = new Canvas();
		}
		// A canvas passed in by the caller stays bound to the returned bitmap after this call.
		bmpMaster.setBitmap(canvas_temp);
		Paint pp = new Paint();pp.setColor(Color.TRANSPARENT);
		bmpMaster.drawRect(0, 0, tempW, tempH, pp);
		
		// Clearing the paint makes bmp2 draw with default settings rather than the transparent
		// colour set above.
		pp.reset();
		
		
		bmpMaster.drawBitmap(bmp2, marginLeft, marginTop, pp);
		// The save and restore pair leaves the canvas matrix and clip as they were before.
		bmpMaster.save(Canvas.ALL_SAVE_FLAG);
		bmpMaster.restore();
	
		return canvas_temp;
	}
	
	/**
	 * Blocking download on the calling thread; a malformed URL, an I/O error or undecodable data
	 * all end in a null result, and the stream is closed in every case.
	 */
	public static Bitmap getBitmap(String item_url){
		Bitmap bm = null;
		URL aURL = null;
		URLConnection conn = null;
		InputStream is = null;
		try {
			aURL = new URL(item_url);
			conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
	
	/**
	 * get uuid 
	 * @return uuid
	 */
	public static String getUUID(){
		String uuid = UUID.randomUUID().toString();
		// A UUID string has hyphens at indexes 8, 13, 18 and 23, so joining the pieces between
		// them yields the 32 hex digits with no separators.
		return uuid.substring(0,8)+uuid.substring(9,13) + uuid.substring(14,18) +uuid.substring(19,23) + uuid.substring(24);
	}
	
	public static void savePortrait(Context context,String url){
		// getBitmap does network I/O on this same thread.
		Bitmap bm = getBitmap(url);
		if(bm == null){
			// On a failed download an empty string is stored, which base64ToBitmap treats as no
			// portrait.
			new QuestopiaPref(context).putString("portrait_baseb4_str","");
			return;
		}
		
		// Width and height are scaled independently to exactly 200x200, so a 400x100 image uses
		// factors 0.5 and 2.0 and its aspect ratio changes.
		if(bm.getWidth() != 200 || bm.getHeight() != 200){
			Matrix matrix = new Matrix();  
			matrix.postScale(200f / bm.getWidth(),  200f / bm.getHeight()); 
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),  
					bm.getHeight(),  
					matrix,  
					true); 
		}
		
		String baseB4 = bitmapToBase64(bm);
		new QuestopiaPref(context).putString("portrait_baseb4_str",baseB4);
	
	}
	
	
	private static String bitmapToBase64(Bitmap bm) {   
		ByteArrayOutputStream baos = new ByteArrayOutputStream();   
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Base64.DEFAULT wraps lines; base64ToBitmap decodes with the same flag so the round trip
		// matches.
		String result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);   
		try {   
			baos.close();   
		} catch (IOException e) {   
			e.printStackTrace();   
		}   
		return result;   
	}   
	

	
	public static Bitmap base64ToBitmap(Context context) {  
		Bitmap bitmap = null;
		String baseB4 = new QuestopiaPref(context).getString("portrait_baseb4_str");
		// An empty stored string means no portrait and gives null.
		if(baseB4.length() > 0){
	        byte[] bitmapArray;   
	        bitmapArray = Base64.decode(baseB4, Base64.DEFAULT);   
	        // decodeByteArray returns null when the bytes are not an image format it can read.
	        bitmap =  BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);   
		}
        return bitmap;   
    }  
	
	/**
	 * get audio store path
	 * @return audio path
	 */
	public static String getStorePath(){
		// The result of mkdirs is not checked, so the path is returned even when the folder could
		// not be created.
		File file = new File(QuestopiaConstants.AUDIO_PATH); 
		if(!file.exists()){
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {  
	    // ARGB_8888 gives the output an alpha channel, so the cut-off corners can be transparent.
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap  
	            .getHeight(), Bitmap.Config.ARGB_8888);  
	    Canvas canvas = new Canvas(output);  
	  
	    final int color = 0xff424242;  
	    final Paint paint = new Paint();  
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
	    final RectF rectF = new RectF(rect);  
	    final float roundPx = pixels;  
	  
	    paint.setAntiAlias(true);//设置防止锯齿  
	    canvas.drawARGB(0, 0, 0, 0);  
	    paint.setColor(color);  
	    // The rounded rectangle acts only as a mask; its opaque alpha matters, while its grey
	    // colour never shows in the result.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
	  
	    // SRC_IN keeps the source bitmap's pixels only where the mask is drawn; with pixels = 20
	    // each corner becomes a transparent quarter circle of radius 20.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	    canvas.drawBitmap(bitmap, rect, rect, paint);  
	    return output;  
	}  
	
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package.
	 */
	public static boolean isApplicationOnFront(Context context) {    
        /**获取Activity管理者*/    
        ActivityManager activityManager = (ActivityManager) context    
                .getSystemService(Context.ACTIVITY_SERVICE);   
        /**获取正在运行的Activities*/    
          
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);    
        /**获取包名*/    
        String mPackageName = context.getPackageName();  
        // An empty task list counts as not in front.
        if (!tasks.isEmpty()) {    
            //top Activity    
            ComponentName topActivity = tasks.get(0).topActivity;    
            if (mPackageName.equals(topActivity.getPackageName())) {    
                return true;    
            }    
        }    
        return false;    
    }   
	
	/**
	 * Builds a Facebook feed dialog from string resources, using the currently active Session.
	 */
	public static void publishFeedDialog(final Context context) {
	    Bundle params = new Bundle();
	    params.putString("name", context.getString(R.string.playing_questopia_on_android));
	    params.putString("caption", context.getString(R.string.questopia_free));
	    params.putString("description", context.getString(R.string.come_play_questopia));
	    params.putString("link", context.getString(R.string.link_url));
	    params.putString("picture", context.getString(R.string.hack_icon_url));
	 
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(context,
	                Session.getActiveSession(),
	                params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
	 
	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                // A cancelled post does nothing, and any other error shows a short toast.
	                if (error == null) {
	                    values.getString("post_id");
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                } else {
	                    // Generic, ex: network error
	                    Toast.makeText(context.getApplicationContext(),
	                            "Error posting story",Toast.LENGTH_SHORT).show();
	                }
	            }
	 
	        }).build();
	    feedDialog.show();
	}
	
	
	/**
	 * The picture is written as a hidden file "picPath/.<picName>.png", after checking that the
	 * resolved path stays inside picPath.
	 */
	public static boolean writeBitmapToExternalStorageAsPNG(String picPath, Bitmap mBitmap, String picName) {
		File imgFile = new File(picPath);
		if (!imgFile.exists()) {
			imgFile.mkdirs();
		}
		imgFile = new File(picPath + "/." + picName + ".png");
		FileOutputStream fos = null;
		try {

			// A name such as "./../evil" resolves to "picPath/../evil.png", which lies outside the
			// folder, so it is logged and rejected with false.
			if (!isInsideFolder(new File(picPath), imgFile)) {
				GBLogUtil.e("writeBitmapToExternalStorageAsPNG", "invalid picture name: " + picName);
				return false;
			}
			fos = new FileOutputStream(imgFile);
			// With a null bitmap the file is still created or truncated to empty, and true is
			// returned.
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			// The finally block flushes and closes the stream before this true reaches the caller.
			return true;

		} catch (IOException ex) {
			// Reached when resolving canonical paths or opening the file fails; the method then
			// returns false.
			GBLogUtil.e("writeBitmapToExternalStorageAsPNG", ex.toString());
		} finally {
			if (fos != null) {

				try {
					fos.flush();
					fos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return false;

	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/pics2/a.png" from matching the base
		// "/pics" by prefix.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels with a sample size chosen from
	 * the larger ratio.
	 */
	public static Bitmap getBitmapFromFile(int target_width, int target_height, String picturePath) {

		BitmapFactory.Options bfoption = new BitmapFactory.Options();
		bfoption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, bfoption);
		int image_width = bfoption.outWidth;
		int image_height = bfoption.outHeight;

		// Example: a 1000x800 image with a 200x200 target gives ratios 5 and 4, so inSampleSize is
		// 5, which the decoder may round down to a power of two.
		int w_ratio = (int) Math.ceil((float) image_width / target_width);
		int h_ratio = (int) Math.ceil((float) image_height / target_height);

		// Subsampling applies only when both ratios exceed 1; a 1000x150 image with the same
		// target decodes at full size.
		if (w_ratio > 1 && h_ratio > 1) {

			if (w_ratio > h_ratio) {
				bfoption.inSampleSize = w_ratio;

			} else {
				bfoption.inSampleSize = h_ratio;

			}

		}
		bfoption.inJustDecodeBounds = false;
		// A missing or unreadable file makes decodeFile return null here.
		return BitmapFactory.decodeFile(picturePath, bfoption);

	}
	
	public static String getImgUrlByFacebookId(String facebookId) {
		
		
		// The whole URL is set as the path, and the query values appended below are
		// percent-encoded by Uri.Builder.
		String picUrl = String.format("https://graph.facebook.com/%s/picture", facebookId);
		Uri.Builder b = new Uri.Builder().encodedPath(picUrl);
		
		b.appendQueryParameter("height", String.valueOf(170));
		b.appendQueryParameter("width", String.valueOf(170));
		b.appendQueryParameter("migration_overrides", "{october_2012:true}");
		
		return b.toString();
	}
	
	public static Bitmap getScaleBitmap(Bitmap bmp,float scaleRate){
		Matrix matrix = new Matrix();  
		matrix.reset();
		matrix.postScale(scaleRate,scaleRate); 
		
		// Filtered scaling: a 100x80 bitmap with scaleRate 0.5 becomes 50x40.
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		
		
		return bmp;
	}
	
	
	public static String getAppVersion(Context context){
		PackageManager manager = context.getPackageManager();  
		// Stays empty when the package lookup fails.
		String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);  
            version = info.versionName;  
              
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
        }  
		
		
		return version;
	}
	
	/**
	 * Scale factors come from the "widthRate" and "heightRate" preferences, and the bitmap comes
	 * from the cache or, if absent, from the asset "items/<itemName>.png".
	 */
	public static Bitmap getItemBitmapByItemName(Context context,String itemName){
		
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		float widthRate = questopiaPref.getFloat("widthRate");
		float heightRate = questopiaPref.getFloat("heightRate");
		
		MemoryCache memoryCache = new MemoryCache();
		Bitmap itemBmp = memoryCache.get(itemName);
		if(itemBmp == null){
			InputStream is = null;
			try {
				is = context.getAssets().open("items/" + itemName + ".png");
				itemBmp = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A failed asset load is not cached, and null is returned instead of a scaled bitmap.
			if(itemBmp == null){
				return null;
			}
			memoryCache.put(itemName, itemBmp);
		}
		
		Matrix matrix = new Matrix();  
		matrix.postScale(widthRate,heightRate); 
		// The cached bitmap stays unscaled; each call returns a new scaled copy, so 100x50 with
		// rates 1.5 and 2 gives 150x100.
		return Bitmap.createBitmap(itemBmp, 0, 0, itemBmp.getWidth(), itemBmp.getHeight(), matrix, true);  
	}
	
	
	/**
	 * The first button opens the warehouse screen, and dismissal records "isFirstToWareHouse" as
	 * true whichever button was used.
	 */
	public static void showFirstToWareHouse(final Context context,final QuestopiaPref questopiaPref){
		
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void clickButton2() {
				
			}
			
			@Override
			public void clickButton1() {
				Intent intent = new Intent(context,WareHouseActivity.class);
				context.startActivity(intent);
			}

			@Override
			public void dialogDissmiss() {
				questopiaPref.putBoolean("isFirstToWareHouse", true);
			}
		}).showMessageDialog(true, context.getString(R.string.first_to_warehouse_title), true, 
				context.getString(R.string.first_to_warehouse_body), true, R.drawable.welcome_to_warehouse, 
				context.getString(R.string.enter_button), null);
	}
	
	
	public static int getTowersNumInWareHouse(ArrayList<Tower> towers){
		int towersNumInWareHouse = 0;
		// A null or empty list gives 0; only towers whose warehouse flag is exactly 1 are counted.
		if(towers != null && (!towers.isEmpty())){
			for (Tower tower : towers) {
				if(tower.getIsWarehouse() == 1){
					towersNumInWareHouse++;
				}
			}
		}
		
		
		return towersNumInWareHouse;
	}
	
	public static Bitmap getBitmapFromDevice(String picName){
		Bitmap travellerPortrait = null;
		// Same hidden-file naming that writeBitmapToExternalStorageAsPNG produces; a missing file
		// gives null.
		File picPath = new File(QuestopiaConstants.PORTRAIT_PATH + "/." + picName + ".png");
		if(picPath.exists()){
			travellerPortrait = BitmapFactory.decodeFile(picPath.getAbsolutePath());
		}
		return travellerPortrait;
	}
	
	public static int getTimeZoneOffset() {
        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        // The offset is in milliseconds and includes daylight saving at the current instant.
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // Integer division truncates toward zero, so +5:30 (19800000 ms) gives 5 and -3:30 gives
        // -3.
        return offset / 1000 / 3600;
	}
	
	public static void showNotEnoughCoinsDialog(final Context context){
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
				
			}
			
			@Override
			public void clickButton2() {
				
			}
			
			@Override
			public void clickButton1() {
				// The first button leads to the brick shop; the other callbacks do nothing.
				Intent intent = new Intent(context,BrickShopActivity.class);
				context.startActivity(intent);		
			}
		}).showNoBricksDialog(context.getString(R.string.not_enough_gold_bricks),
				context.getString(R.string.increase_purchasing_power),
				context.getString(R.string.like_being_poor));
	}
	
	
	 /**
	  * Each pixel is reduced to a weighted grey level and then has depth times the per-channel
	  * factor added, capped at 255, with alpha kept as it was.
	  */
	 public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue)   
	    {  
	        // image size  
	        int width = src.getWidth();  
	        int height = src.getHeight();  
	        // create output bitmap  
	        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());  
	        // constant grayscale  
	        final double GS_RED = 0.3;  
	        final double GS_GREEN = 0.59;  
	        final double GS_BLUE = 0.11;  
	        // color information  
	        int A, R, G, B;  
	        int pixel;  
	   
	        // scan through all pixels  
	        for(int x = 0; x < width; ++x)   
	        {  
	            for(int y = 0; y < height; ++y)   
	            {  
	                // get pixel color  
	                pixel = src.getPixel(x, y);  
	                // get color on each channel  
	                A = Color.alpha(pixel);  
	                R = Color.red(pixel);  
	                G = Color.green(pixel);  
	                B = Color.blue(pixel);  
	                // apply grayscale sample  
	                B = G = R = (int)(GS_RED * R + GS_GREEN * G + GS_BLUE * B);  
	                  
	                // apply intensity level for sepia-toning on each channel  
	                R += (depth * red);  
	                if(R > 255) { R = 255; }  
	   
	                G += (depth * green);  
	                if(G > 255) { G = 255; }  
	   
	                B += (depth * blue);  
	                if(B > 255) { B = 255; }  
	                  
	                // set new pixel color to output image  
	                bmOut.setPixel(x, y, Color.argb(A, R, G, B));  
	            }  
	        }  
	   
	        // return final bitmap  
	        return bmOut;  
	    }  
	
	public static void downloadOptionPcitures(final Context context,ArrayList<Question> questions){
		for (Question question : questions) {
			
			Option[] options = question.getOptions();
			// The first option's image URL decides whether any pictures are fetched for the
			// question; each option's URL value is also used as the local picture name.
			String imgUrl = options[0].getImgUrl();
			if(imgUrl == null || imgUrl.trim().length() == 0){
				continue;
			}
			
			for (int i = 0; i < options.length; i++) {
				final String picName = options[i].getImgUrl();
				
				File picUrlFile = new File(QuestopiaConstants.PICTURE_PATH + 
						"/." +picName + ".png");
				// The existence check runs when the download is scheduled, so two calls made
				// before a download finishes both queue it.
				if(!picUrlFile.exists()){
					// The Thread is only used as a Runnable: the executor calls its run method and
					// the thread itself is never started.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The download address is the server URL followed by the picture path
							// and then the picture name.
							String imgUrl = context.getString(R.string.server_url) + 
									context.getString(R.string.url_download_picture) + picName;
							Bitmap optionBmp = null;
							// one attempt per call; a picture that fails is not saved, so a later call fetches it again
							while (true) {
								if (optionBmp == null) {
									optionBmp = getBitmap(imgUrl);
									if (optionBmp == null) {
										return;
									}
								} else {
									break;
								}
							}
							
							// Saved under the same hidden name checked above, so later calls skip
							// this picture.
							Util.writeBitmapToExternalStorageAsPNG(
									QuestopiaConstants.PICTURE_PATH, optionBmp, picName);
							
						}
					});
					GBExecutionPool.getExecutor().execute(thread);
					
				}
				
			}
			
			
		}
	}
	
	
	/**
	 * Broadcasts "finishActivity" and "finishMainActivity" so receivers can close themselves, then
	 * finishes this activity and reopens the login screen.
	 */
	public static void restartApplication(final Context context){
		
		Intent broadcast = new Intent("finishActivity");
		context.sendBroadcast(broadcast);
		Intent main_broadcast = new Intent("finishMainActivity");
		context.sendBroadcast(main_broadcast); 
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing login activity forward and removes the
		// activities above it, instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		((Activity)context).finish();
		context.startActivity(intent);
		
	}
	
	public static void showLeaveQuestopiaDialog(final Context context){
		
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
			
			}
			
			@Override
			public void clickButton2() {
				// The second button, labelled with the leave string, sends the same two finish
				// broadcasts as restartApplication and closes this activity without opening
				// another.
				Intent broadcast = new Intent("finishActivity");
				context.sendBroadcast(broadcast); 
				Intent main_broadcast = new Intent("finishMainActivity");
				context.sendBroadcast(main_broadcast); 
				((Activity)context).finish();
			}
			
			@Override
			public void clickButton1() {
				
			}
		}).showMessageDialog(true, null, false, context.getString(R.string.are_you_sure_leave_questopia), 
				false, 0, context.getString(R.string.no), context.getString(R.string.leave));
	}
	
}
