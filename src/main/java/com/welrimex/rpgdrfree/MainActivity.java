/*
 * Runs a dice-rolling screen laid out as a grid of seven rows of buttons: column 0 shows and picks
 * the row's die type, columns 1 to 5 show individual dice, and column 6 shows their total. Each
 * row's die type is stored as an index into the parallel diceNames and diceMaxValues arrays
 * through BlankPreferences, so choices survive restarts. A tap on a die button rolls the first col
 * dice of that row with an animation that redraws values at growing intervals, using times[row]
 * both as the frame delay and as a busy flag that blocks new taps on that row. The sound
 * preference is stored the same way, and a banner ad is loaded on every resume.
 */
package com.welrimex.rpgdrfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Preference keys, one per row; getDiceMaxPosition and setDiceType map a row index to its key.
	 */
	private static String DICE_ROW_00 = "DICE_ROW_00";
	private static String DICE_ROW_10 = "DICE_ROW_10";
	private static String DICE_ROW_20 = "DICE_ROW_20";
	private static String DICE_ROW_30 = "DICE_ROW_30";
	private static String DICE_ROW_40 = "DICE_ROW_40";
	private static String DICE_ROW_50 = "DICE_ROW_50";
	private static String DICE_ROW_60 = "DICE_ROW_60";

	private static String PLAY_SOUND = "PLAY_SOUND";
	
	private AdView adView;
	
	private boolean playSound = Boolean.TRUE;
	
	private MediaPlayer mp;

	/**
	 * Per-row animation delay in milliseconds; a nonzero value means a roll is still animating on
	 * that row.
	 */
	private int[] times = {0,0,0,0,0,0,0,0};

	/**
	 * Parallel to diceNames by index. Positive values are the number of faces. -6 marks FUDGE,
	 * which rolls a d6 mapped to -1, 0 or +1. -7 to -9 roll a d10 and count a success when the
	 * roll reaches the absolute value.
	 */
	private int[] diceMaxValues = {2,3,4,5,6,7,8,10,12,13,14,16,20,30,100,-6,-7,-8,-9};

	private String[] diceNames = {"D2","D3","D4","D5","D6","D7","D8","D10","D12","D13","D14","D16","D20","D30","D100","FUDGE","WoD7","WoD8","WoD9"};

	/**
	 * Each row holds the view ids for the type button (column 0), five dice (columns 1 to 5) and
	 * the total (column 6).
	 */
	private int[] row0 = {R.id.button00,R.id.button01,R.id.button02,R.id.button03,R.id.button04,R.id.button05,R.id.button06};
    private int[] row1 = {R.id.button10,R.id.button11,R.id.button12,R.id.button13,R.id.button14,R.id.button15,R.id.button16};
    private int[] row2 = {R.id.button20,R.id.button21,R.id.button22,R.id.button23,R.id.button24,R.id.button25,R.id.button26};
    private int[] row3 = {R.id.button30,R.id.button31,R.id.button32,R.id.button33,R.id.button34,R.id.button35,R.id.button36};
    private int[] row4 = {R.id.button40,R.id.button41,R.id.button42,R.id.button43,R.id.button44,R.id.button45,R.id.button46};
    private int[] row5 = {R.id.button50,R.id.button51,R.id.button52,R.id.button53,R.id.button54,R.id.button55,R.id.button56};
    private int[] row6 = {R.id.button60,R.id.button61,R.id.button62,R.id.button63,R.id.button64,R.id.button65,R.id.button66};

    private int[][] matrix = {row0, row1, row2, row3, row4, row5, row6};

    private InterstitialAd interstitialAd;

    private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		playSound = BlankPreferences.getBoolean(this, PLAY_SOUND, Boolean.TRUE);
		ImageButton ibs = (ImageButton) findViewById(R.id.imageButtonSound);
		if(playSound){
			ibs.setBackground(getResources().getDrawable(R.drawable.sound_on));
		}else{
			ibs.setBackground(getResources().getDrawable(R.drawable.sound_off));
		}
		
		// Created once and released in onDestroy; rollColumn reuses it for every roll.
		mp = MediaPlayer.create(this, R.raw.roll_sound);
		
		//set the dice types from previous sessions
		for(int i=0 ; i<7 ; i++){
			Button button = (Button) findViewById(matrix[i][0]);
			// An unsaved row defaults to its own index, so on first launch row 0 shows D2 and row
			// 6 shows D8.
			int pos = getDiceMaxPosition(i);
			if(pos == -1){		
				button.setText("");
			}else{
				button.setText(diceNames[pos]);
			}
			// Saves the same position again and resets the row's dice and total to their
			// placeholder text and colours.
			setDiceType(i,pos);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the banner request is repeated whenever the activity returns to
		// the foreground.
		loadAdMob();
	}

	@Override
	protected void onDestroy() {
		if(mp != null){
			mp.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The button's content description holds two digits, row then column. For example, "34" rolls
	 * dice 1 to 4 of row 3, and a column of 0 opens the die-type dialog instead.
	 */
	public void onClickDices(View view) {
		Button button = (Button) view;
		String desc = button.getContentDescription()==null?"":button.getContentDescription().toString();
		int row = Integer.valueOf(desc.substring(0, 1));

		// A roll or dialog is only started when the row has no animation running.
		if(!"".equals(desc) && times[row]==0){
			int col = Integer.valueOf(desc.substring(1, 2));
			if(col==0){
				showDiceTypeAlertDialog(row);
			}else{
				rollColumn(row,col);
			}
		}
	}
	
	/**
	 * Flips the icon before flipping the flag, because the branch tests the old value, then
	 * persists the new one.
	 */
	public void onClickSound(View view) {
		ImageButton ibs = (ImageButton) findViewById(R.id.imageButtonSound);
		if(playSound){
			ibs.setBackground(getResources().getDrawable(R.drawable.sound_off));
		}else{
			ibs.setBackground(getResources().getDrawable(R.drawable.sound_on));
		}
		playSound = !playSound;
		BlankPreferences.setBoolean(this, PLAY_SOUND, playSound);
	}
    
	/**
	 * Refreshes the row's type label, plays the roll sound when a die is set and sound is on, then
	 * starts the animation.
	 */
	private void rollColumn(final int row, final int col){
		
		final Button btn0 = (Button) findViewById(matrix[row][0]);
		
		final Button btn1 =  (Button) findViewById(matrix[row][1]);
		final Button btn2 =  (Button) findViewById(matrix[row][2]);
		final Button btn3 =  (Button) findViewById(matrix[row][3]);
		final Button btn4 =  (Button) findViewById(matrix[row][4]);
		final Button btn5 =  (Button) findViewById(matrix[row][5]);
		final Button btn6 =  (Button) findViewById(matrix[row][6]);

		int pos = getDiceMaxPosition(row);
		if(pos == -1){		
			btn0.setText("");
		}else{
			btn0.setText(diceNames[pos]);
			if(playSound){
				mp.start();
				// Called after start, so playback jumps 1200 ms into the clip.
				mp.seekTo(1200);
			}
		}
		
		// This is 0 when the row has no die, which makes setRandomValue blank every button.
		final int maxValue = getDiceMaxValue(row);
		
		rollDices(btn1, btn2, btn3, btn4, btn5, btn6, row, col, maxValue);
	}
	
	/**
	 * Each call adds 25 ms to times[row], draws new values, sleeps that long on a new thread and
	 * then calls itself again on the UI thread. Starting from 0, this gives frames after delays of
	 * 25, 50, ... 250 ms: ten draws and 1375 ms of sleep. The eleventh call sees 250, resets the
	 * delay to 0 so the row accepts taps again, and bolds the values left from the last frame.
	 */
	private void rollDices(final Button btn1, final Button btn2, final Button btn3, final Button btn4, final Button btn5, final Button btn6, final int row, final int col, final int maxValue){
		
		if(times[row]>=250){
			
			times[row] = 0;
			
			btn1.setTypeface(null, Typeface.BOLD);
			btn2.setTypeface(null, Typeface.BOLD);
			btn3.setTypeface(null, Typeface.BOLD);
			btn4.setTypeface(null, Typeface.BOLD);
			btn5.setTypeface(null, Typeface.BOLD);
			btn6.setTypeface(null, Typeface.BOLD);
		}else{
					
			times[row] = times[row] + 25;	
			
			btn1.setTypeface(null, Typeface.NORMAL);
			btn2.setTypeface(null, Typeface.NORMAL);
			btn3.setTypeface(null, Typeface.NORMAL);
			btn4.setTypeface(null, Typeface.NORMAL);
			btn5.setTypeface(null, Typeface.NORMAL);
			btn6.setTypeface(null, Typeface.NORMAL);

			int total = 0;
			total = total + setRandomValue(btn1, 1, col, maxValue);
			total = total + setRandomValue(btn2, 2, col, maxValue);
			total = total + setRandomValue(btn3, 3, col, maxValue);
			total = total + setRandomValue(btn4, 4, col, maxValue);
			total = total + setRandomValue(btn5, 5, col, maxValue);
			
			//the last button shows the sum of the column values
			btn6.setText(total+"");
			
	        // Only the sleep runs off the UI thread, and a new thread is started for each frame.
	        Thread th = new Thread() {
				@Override
					public void run() {
					// The sleep runs on this thread, and the reroll is posted to the UI thread,
					// where the views are updated.
					try { 
						Thread.sleep(times[row]);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rollDices(btn1, btn2, btn3, btn4, btn5, btn6, row, col, maxValue);
							}
						});
					}catch(Exception e){
	        			e.printStackTrace();
	        		}
				}
	        };
	        th.start();		
		}
		
	}

	/**
	 * Positions beyond the tapped column, or any position in a row with no die, are greyed,
	 * blanked and add 0 to the total. Otherwise the return value is what the total counts: the
	 * face value, the FUDGE step, or 1 for a World of Darkness success.
	 */
	private int setRandomValue(Button button, int pos, int col, int maxValue){
		int newRandomValue = 0;
		if(pos<=col  && maxValue!=0){
			if(maxValue==-6){
				newRandomValue = getRandomValue(1, 6);
			}else if (maxValue < -6){
				newRandomValue = getRandomValue(1, 10);
			}else{
				newRandomValue = getRandomValue(1, maxValue);
			}
			
			if(maxValue==-6){
				// FUDGE: 1 or 2 shows "-" on red and counts -1, 5 or 6 shows "+" on green and
				// counts +1, and 3 or 4 stays blank on orange and counts 0.
				button.setText(newRandomValue<3?"-":(newRandomValue>4?"+":""));
				button.setBackgroundColor(getResources().getColor( newRandomValue<3?R.color.holo_red_dark:(newRandomValue>4?R.color.holo_green_dark:R.color.holo_orange_dark)));
				if(newRandomValue<3){
					newRandomValue=-1;
				}else if(newRandomValue>4){
					newRandomValue=1;
				}else{
					newRandomValue=0;
				}
			}else if (maxValue < -6){
				button.setText(newRandomValue+"");
				// For example, WoD8 turns a roll of 7 red and counts 0, and turns a roll of 8
				// green and counts 1, so the total is the number of successes.
				int success = Math.abs(maxValue);
				button.setBackgroundColor(getResources().getColor( newRandomValue<success?R.color.holo_red_dark:R.color.holo_green_dark));
				if(newRandomValue<success){
					newRandomValue=0;
				}else{
					newRandomValue=1;
				}
			}else{
				button.setText(newRandomValue+"");
				setButtonBackgroundColor(button, pos);
			}
		}else{
			button.setBackgroundColor(getResources().getColor(R.color.base_gray_dark));
			button.setText("");
		}
		
		return newRandomValue;
	}

	@SuppressLint("InflateParams")
	private void showDiceTypeAlertDialog(final int row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    LayoutInflater inflater = getLayoutInflater();
	    // With no parent, the view is inflated for the dialog's own container.
	    View dialogView = inflater.inflate(R.layout.dialog_dices, null);
	    builder.setView(dialogView)
	    		.setNeutralButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
				    	   setDiceType(row, -1);
			        	   dialog.cancel();
			           }
			       })
	    		.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });

	    List<String> values = new ArrayList<String>(); 
	    for (int i = 0; i < diceNames.length; i++) {
	    	values.add(diceNames[i]);
		}

	    ListView listView = (ListView) dialogView.findViewById(R.id.dialogDicesListViewList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) {
            	setDiceType(row,position);
            	// The item listener has no dialog handle, so it closes the instance kept in
            	// alertDialog, which is assigned before show.
            	alertDialog.cancel();
            }
        });
        
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Gives dice 1 to 5 each their own colour; any other position keeps its current background.
	 */
	private void setButtonBackgroundColor(Button button, int position){
		if(position==1){
			button.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
		}else if(position==2){
			button.setBackgroundColor(getResources().getColor(R.color.holo_green_dark));
		}else if(position==3){
			button.setBackgroundColor(getResources().getColor(R.color.holo_orange_dark));
		}else if(position==4){
			button.setBackgroundColor(getResources().getColor(R.color.holo_red_dark));
		}else if(position==5){
			button.setBackgroundColor(getResources().getColor(R.color.holo_purple));
		}
	}
	
	/**
	 * Returns 0 for an empty row so that rolls blank every button instead of indexing the arrays.
	 */
	private int getDiceMaxValue(int row){
		int pos = getDiceMaxPosition(row);
		return pos==-1?0:diceMaxValues[pos];
	}

	/**
	 * Rows outside 0 to 6 return 1.
	 */
	private int getDiceMaxPosition(int row){
		int idDices = 1;
		if(row==0){
			idDices = BlankPreferences.getInt(this, DICE_ROW_00, row);
		}else if(row==1){
			idDices = BlankPreferences.getInt(this, DICE_ROW_10, row);
		}else if(row==2){
			idDices = BlankPreferences.getInt(this, DICE_ROW_20, row);
		}else if(row==3){
			idDices = BlankPreferences.getInt(this, DICE_ROW_30, row);
		}else if(row==4){
			idDices = BlankPreferences.getInt(this, DICE_ROW_40, row);
		}else if(row==5){
			idDices = BlankPreferences.getInt(this, DICE_ROW_50, row);
		}else if(row==6){
			idDices = BlankPreferences.getInt(this, DICE_ROW_60, row);
		}
		return idDices;
	}

	/**
	 * Persists the choice, then draws the row's resting state. Normal dice show "1" with their
	 * position colour and a total of "5" (five ones). FUDGE dice are blank on orange, and World of
	 * Darkness dice show "1" on red, with a total of "0" for both.
	 */
	private void setDiceType(int row, int pos){
		if(row==0){
			BlankPreferences.setInt(this, DICE_ROW_00, pos);
		}else if(row==1){
			BlankPreferences.setInt(this, DICE_ROW_10, pos);
		}else if(row==2){
			BlankPreferences.setInt(this, DICE_ROW_20, pos);
		}else if(row==3){
			BlankPreferences.setInt(this, DICE_ROW_30, pos);
		}else if(row==4){
			BlankPreferences.setInt(this, DICE_ROW_40, pos);
		}else if(row==5){
			BlankPreferences.setInt(this, DICE_ROW_50, pos);
		}else if(row==6){
			BlankPreferences.setInt(this, DICE_ROW_60, pos);
		}
		int maxValue = getDiceMaxValue(row);
		
		Button button = (Button) findViewById(matrix[row][0]);
		if(pos==-1){	
			button.setText("");
		}else{
			button.setText(diceNames[pos]);
		}
		
		for (int j = 1; j < 6; j++) {
			button = (Button) findViewById(matrix[row][j]);
			// This default "1" stays for normal and World of Darkness dice; the other branches
			// overwrite it.
			button.setText("1");
			if(pos==-1){		
				button.setText("");
				button.setBackgroundColor(getResources().getColor(R.color.base_gray_dark));
			}else if(maxValue==-6){
				button.setText("");
				button.setBackgroundColor(getResources().getColor( R.color.holo_orange_dark));
			}else if (maxValue < -6){
				button.setBackgroundColor(getResources().getColor( R.color.holo_red_dark));
			}else{
				setButtonBackgroundColor(button, j);
			}
		}

		Button button1 = (Button) findViewById(matrix[row][6]);
		if(pos==-1){	
			button1.setText("");
		}else{
			if (maxValue <= -6){
				button1.setText("0");
			}else{
				button1.setText("5");
			}
		}
	}
    
	private void loadAdMob(){ 
		
		// This is null when the inflated layout has no banner, and then loading is skipped.
		adView = (AdView) findViewById(R.id.adView);
		if(adView != null){
			//without an ad unit ID the banner is hidden
			if(null== adView.getAdUnitId() || "".equals(adView.getAdUnitId())){
				adView.getLayoutParams().height=0;
			}else{
				// Create an ad request.
				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad
				adView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Uniform over the inclusive range. For 1 to 6, Math.random() gives [0,1), times 6 gives
	 * [0,6), plus 1 gives [1,7), and floor gives 1 to 6.
	 */
	public static Integer getRandomValue(Integer minValue, Integer maxValue){
		return (int) Math.floor((Math.random() * (maxValue - minValue + 1)) + minValue);
	}

}
