/*
 * Runs a three-dice game screen: a tap on the button arms a throw, and a strong enough
 * accelerometer reading then rolls three dice, plays a sound and shows the dice and a ranking
 * image. state moves from STATE_RESULT to STATE_INIT in doInit and back in doThrow, so each tap
 * allows one throw. setResources loads the bitmaps and player before the layout is set. The sensor
 * listener is registered in onResume and removed in onStop, and YakuHantei maps the three face
 * indices to an index into yakuImages.
 */
package jp.belnorex.chinchiro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener{

	private MediaPlayer mp;
	
	private ImageButton button;
	private ImageView sai1;
	private ImageView sai2;
	private ImageView sai3;
	private ImageView yaku;
	
	public static final int STATE_INIT = 0;
	public static final int STATE_RESULT = 1;
	/**
	 * Starts as STATE_RESULT in onCreate; onSensorChanged only throws while it is STATE_INIT.
	 */
	private int state;
	
	private Bitmap[] btnImages;
	private Bitmap[] saiImages;
	/**
	 * Each array is indexed directly by computed values: saiImages by nextInt(6) results 0 to 5,
	 * yakuImages by YakuHantei results 0 to 10, and btnImages by 0 (idle) or 1 (armed).
	 */
	private Bitmap[] yakuImages;
	
	private Random rnd1;
	private Random rnd2;
	private Random rnd3;
	
	private SensorManager sensorManager;
	/**
	 * Low-pass filtered accelerometer values for the x, y and z axes, starting at zero and kept
	 * across events.
	 */
	private float gravity[] = new float[3];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Must run before btnImages[0] is used below, or that access would throw
		// NullPointerException.
		setResources();
		
		//状態を結果待ちに
		state = STATE_RESULT;
		
		setContentView(R.layout.main);
		//各コンポーネントの取得
		sai1 = (ImageView) this.findViewById(R.id.imageView3);
		sai2 = (ImageView) this.findViewById(R.id.imageView4);
		sai3 = (ImageView) this.findViewById(R.id.imageView5);
		yaku = (ImageView) this.findViewById(R.id.imageView6);
		rnd1 = new Random();
		rnd2 = new Random();
		rnd3 = new Random();
		
		//ボタンの取得とイベントハンドラの登録
		button = (ImageButton)this.findViewById(R.id.ImageButton1);
		button.setImageBitmap(btnImages[0]);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doInit();
			}
		});
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Fetched here rather than in onCreate, so onStop relies on onResume having run first.
	    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    
	    if (sensor != null) {
	        // SENSOR_DELAY_FASTEST delivers events as often as the device allows, so the filter
	        // below runs many times during one shake.
	        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	    }
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    sensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Releases the player that setResources created in onCreate.
	    if (mp != null) {
	        mp.release();
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        for (int i=0; i<3; i++) {
	            // Each event moves the filtered value 10% toward the new reading. With a steady
	            // -20 on the y axis starting from zero, it reads -2 after one event and about
	            // -13.03 after ten, which passes the threshold.
	            gravity[i] = 0.9f * gravity[i] + 0.1f * event.values[i];
	        }
	    }
	    // Throws only when armed and the filtered y value drops below -13. doThrow switches state
	    // to STATE_RESULT, so later events in the same shake do not roll again.
	    if (state == STATE_INIT && gravity[1] < -13) {
	    	doThrow();
	    	
	    }
	}

	private void doInit(){
		// Taps while already armed change nothing.
		if(state == STATE_RESULT) { 
			button.setImageBitmap(btnImages[1]);
			state = STATE_INIT;
		}
	}
	
	private void doThrow(){
		if(state == STATE_INIT){
			// Rewinding first makes the sound replay from the start on every throw, even if the
			// previous one is still playing.
			mp.seekTo(0);//シークバーを移動
			mp.start();//音楽を再生する
			
			//ランダムな値を取得
			int rand1 = rnd1.nextInt(6);
			// Each face index 0 to 5 picks the die image, so index 0 shows the d1 image.
			sai1.setImageBitmap(saiImages[rand1]);
			int rand2 = rnd2.nextInt(6);
			sai2.setImageBitmap(saiImages[rand2]);
			int rand3 = rnd3.nextInt(6);
			sai3.setImageBitmap(saiImages[rand3]);
			
			//役の判定
			int yaku_no = YakuHantei(rand1,rand2,rand3); 
			
			//選択される画像を変えるだけ
			yaku.setImageBitmap(yakuImages[yaku_no]);
			
			button.setImageBitmap(btnImages[0]);
			
			state = STATE_RESULT;
		}
	}
	
	//画像を入れ替えるルーチン
	private int YakuHantei(int deme1, int deme2, int deme3) {
		int result;
		// All three faces differ: only the sets {3,4,5} and {0,1,2}, in any order, get their own
		// results 2 and 10, and any other mix gets 9.
		if(deme1!=deme2 && deme2!=deme3 && deme3!=deme1){
			if((deme1==3 && deme2==4 && deme3==5) || (deme1==4 && deme2==5 && deme3==3) || (deme1==5 && deme2==3 && deme3==4) || (deme1==3 && deme2==5 && deme3==4) || (deme1==4 && deme2==3 && deme3==5) || (deme1==5 && deme2==4 && deme3==3) ){
				result = 2;
				yaku.setImageBitmap(yakuImages[2]);
			}else if((deme1==0 && deme2==1 && deme3==2) || (deme1==1 && deme2==2 && deme3==0) || (deme1==2 && deme2==0 && deme3==1) || (deme1==0 && deme2==2 && deme3==1) || (deme1==1 && deme2==0 && deme3==2) || (deme1==2 && deme2==1 && deme3==0) ){
				result = 10;
				yaku.setImageBitmap(yakuImages[10]);
			}else{
				result = 9;
				yaku.setImageBitmap(yakuImages[9]);
			}
		}else{  
			if(deme1==deme2 && deme2==deme3){//3つ揃い
				// Three of a kind: a triple of index 0 gives 0, and any other triple gives 1.
				if(deme1==0){
					result = 0;
					yaku.setImageBitmap(yakuImages[0]);
				}else{
					result = 1;
					yaku.setImageBitmap(yakuImages[1]);
				}
			}else if((deme1==deme2 && deme3==0) || (deme2==deme3 && deme1==0) || (deme3==deme1 && deme2==0)){   // 2つ揃いと残り1つの目で役が決まる
				// From here on exactly two faces match and the odd face decides the result. These
				// branches map odd face 0 to 8, stepping down to odd face 5 giving 3, so faces
				// 2,2,5 give 3.
				result = 8;
				yaku.setImageBitmap(yakuImages[8]);
			}else if((deme1==deme2 && deme3==1) || (deme2==deme3 && deme1==1) || (deme3==deme1 && deme2==1)){
				result = 7;
				yaku.setImageBitmap(yakuImages[7]);
			}else if((deme1==deme2 && deme3==2) || (deme2==deme3 && deme1==2) || (deme3==deme1 && deme2==2)){
				result = 6;
				yaku.setImageBitmap(yakuImages[6]);
			}else if((deme1==deme2 && deme3==3) || (deme2==deme3 && deme1==3) || (deme3==deme1 && deme2==3)){
				result = 5;
				yaku.setImageBitmap(yakuImages[5]);
			}else if((deme1==deme2 && deme3==4) || (deme2==deme3 && deme1==4) || (deme3==deme1 && deme2==4)){
				result = 4;
				yaku.setImageBitmap(yakuImages[4]);
			}else if((deme1==deme2 && deme3==5) || (deme2==deme3 && deme1==5) || (deme3==deme1 && deme2==5)){
				result = 3;
				yaku.setImageBitmap(yakuImages[3]);
			}else{
				result = 9;
			}
		}
		return result;
	}
	
	private void setResources(){
		//ボタン画像を取得
		btnImages = new Bitmap[2];
		btnImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.msg1);
		btnImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.msg2);
		
		//サイコロ画像を取得
		saiImages = new Bitmap[6];
		saiImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.d1);
		saiImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.d2);
		saiImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.d3);
		saiImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.d4);
		saiImages[4] = BitmapFactory.decodeResource(getResources(), R.drawable.d5);
		saiImages[5] = BitmapFactory.decodeResource(getResources(), R.drawable.d6);

		//役画像の取得
		yakuImages = new Bitmap[11];
		yakuImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.y1);
		yakuImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.y2);
		yakuImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.y3);
		yakuImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.y4);
		yakuImages[4] = BitmapFactory.decodeResource(getResources(), R.drawable.y5);
		yakuImages[5] = BitmapFactory.decodeResource(getResources(), R.drawable.y6);
		yakuImages[6] = BitmapFactory.decodeResource(getResources(), R.drawable.y7);
		yakuImages[7] = BitmapFactory.decodeResource(getResources(), R.drawable.y8);
		yakuImages[8] = BitmapFactory.decodeResource(getResources(), R.drawable.y9);
		yakuImages[9] = BitmapFactory.decodeResource(getResources(), R.drawable.y10);
		yakuImages[10] = BitmapFactory.decodeResource(getResources(), R.drawable.y11);
		
		// The player created here is the one doThrow rewinds and onDestroy releases.
		mp = MediaPlayer.create(this, R.raw.dice);
	}
}
