/*
 * Edits a program of steps for four channels, shows it as rows of tappable views, and encodes it
 * into a binary frame with a CRC8 byte for sending as audio or saving as WAV. Steps are stored in
 * a JSON template file when templatePath is set, and otherwise serialized to the private file
 * "active". Both paths run through loadTemplate and saveTemplate. loadTemplate must run before
 * refreshSteps or onPrepareOptionsMenu, because both index channelSteps 0 to 3. Worker threads and
 * the AudioTrack marker callback share state through the volatile playing and recording flags and
 * the recordedSamples buffer.
 */
package ua.com.torderen.rctimer;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import filedialog.FileDialog;
import filedialog.FileUtils;
import filedialog.OpenFileDialog;
import filedialog.SaveFileDialog;

import app.rc.model.ActionState;
import app.rc.model.AudioSender;
import app.rc.model.CrcTable;
import app.rc.model.ProtocolConfig;
import app.rc.model.SignalRenderer;
import app.rc.model.WavExporter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements FileDialog.OnFileSelectedListener {
	
	public static final int baseValue = 0;
	/**
	 * Path of the open template file. Null means the steps are kept in the private "active" object
	 * file and the title shows the default text.
	 */
	public String templatePath;
	public AudioTrack audioTrack = null;
	public CrcTable crcTable = new CrcTable();
	public ArrayList<ArrayList> channelSteps;

	// holds one ArrayList<ActionState> per channel
	
	public LinearLayout chan1Layout, chan2Layout, chan3Layout, chan4Layout;
	public ArrayList<LinearLayout> channelLayouts = new ArrayList<LinearLayout>();
	
	/**
	 * Volatile because it is set on whatever thread delivers the rendered samples and cleared by
	 * the AudioTrack marker callback.
	 */
	public volatile boolean playing = false;
	public volatile boolean recording = false;
	/**
	 * File handed in by a view intent, held until storage permission is granted and
	 * applyPendingFile can load it.
	 */
	public File pendingFile = null;
	/**
	 * Channel and step of a newly inserted step that refreshSteps should scroll to. -1 means none,
	 * and refreshSteps resets both to -1 after each rebuild.
	 */
	public int highlightChannel = -1;
	public int highlightStep = -1;
	
	public ProtocolConfig renderConfig; 
	public SignalRenderer playbackRenderer;
	public SignalRenderer sampleRecorder;
	/**
	 * Samples collected by sampleRecorder. Each rendering is appended to it, so it must be
	 * non-null before anything is rendered through that renderer.
	 */
	public short[] recordedSamples; 
	
	
	// write integer.
	public final void writeInt(DataOutputStream output, int i) throws IOException {
		// DataOutputStream.write(int) keeps only the low 8 bits, so these shifts emit the value
		// little-endian. For example, 0x00000010 becomes the bytes 10 00 00 00.
		output.write(i >> 0);
		output.write(i >> 8);
		output.write(i >> 16);
		output.write(i >> 24);
	}

	// write short integer
	public final void writeShort(DataOutputStream output, short s) throws IOException {
		// Same low-byte rule. The short is sign-extended by the shift, but only the low 8 bits are
		// written, so -2 (0xFFFE) comes out as FE FF.
		output.write(s >> 0);
		output.write(s >> 8);
	}

	// write string to wav.
	public final void writeAscii(DataOutputStream output, String s) throws IOException {
		// Each char is written as its low byte, so the bytes match the text only for characters
		// below 256. The chunk tags passed in are plain ASCII.
		for (int i = 0; i < s.length(); i++) { output.write(s.charAt(i));}
	}

	
	/**
	 * saves WAV file.
	 */
	public static void writeWavFile(MainActivity act, short[] audio, File file) throws IOException {

		DataOutputStream wavOut = null;
		try {
			// Writes the standard 44-byte PCM header, then the samples. The RIFF size is 36 plus
			// the data bytes, so 1000 samples give a data size of 2000 and a RIFF size of 2036.
			wavOut = new DataOutputStream(new FileOutputStream(file));

			act.writeAscii(wavOut, "RIFF");
			act.writeInt(wavOut, 36 + audio.length * 2);
			act.writeAscii(wavOut, "WAVE");

			act.writeAscii(wavOut, "fmt ");
			// Size of the fmt chunk that follows: 2+2+4+4+2+2 = 16 bytes.
			act.writeInt(wavOut, 0x00000010); 
			act.writeShort(wavOut, (short) 1); 	// PCM
			act.writeShort(wavOut, (short) 1); 	// 1 channel
			act.writeInt(wavOut, 44100); 		// sample rate
			// Byte rate is sample rate × channels × bytes per sample = 44100 × 1 × 2.
			act.writeInt(wavOut, 44100 * 2); 	// 88200
			act.writeShort(wavOut, (short) 2); 	// 2 = 16-bit mono
			act.writeShort(wavOut, (short) 16); // bits per sample

			act.writeAscii(wavOut, "data");
			act.writeInt(wavOut, audio.length * 2);

			// WAV data is little-endian, so the buffer's order is set before the samples are put.
			// The default ByteBuffer order would write them big-endian.
			ByteBuffer bb = ByteBuffer.allocate(audio.length * 2); 	// short -> bytes
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			for (int i = 0; i < audio.length; i++)
				bb.putShort(audio[i]);

			wavOut.write(bb.array()); // write data
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Close errors are swallowed so they cannot replace an exception already thrown
				// from the try block.
				if (wavOut != null) wavOut.close();
			} catch (Exception e) {
			}
		}
	}

	public View.OnClickListener stepClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tags were set on the step view by refreshSteps. Request code 1 is the one
			// onActivityResult checks to replace or remove the step.
			Intent intent = new Intent(getApplicationContext(), StepActivity.class);
			intent.putExtra("data", (ActionState) v.getTag(R.id.TAG_DATA));
			intent.putExtra("channel", (Integer) v.getTag(R.id.TAG_CHANNEL));
			intent.putExtra("step", (Integer) v.getTag(R.id.TAG_STEP));
			startActivityForResult(intent, 1);
		}
	};

	public View.OnClickListener addStepListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// get channel & step no.
			Integer channel = (Integer) v.getTag(R.id.TAG_CHANNEL);
			// The tags come from an insert view. TAG_STEP is the index the new step takes, so the
			// step already there and those after it shift right by one.
			Integer step = (Integer) v.getTag(R.id.TAG_STEP);
			// put new step-waypoint to channel steps
			channelSteps.get(channel).add(step, new ActionState());
			// Set before the rebuild so refreshSteps scrolls to the new step. refreshSteps then
			// resets both values to -1.
			highlightChannel = channel;
			highlightStep = step;
			refreshSteps();
			// focus on new step
			channelLayouts.get(channel).getChildAt(2 + 2 * step).requestFocus();
		}
	};
	
	/*
	 * Build data frame to execute on device
	 */
	public byte[] buildBinaryPayload() {
		// we begin constructing dataframe
		byte[] data = new byte[2048];
		// Frame layout: one length byte per channel at offsets 0 to 3, then each channel's encoded
		// steps back to back, then one CRC8 byte. length0 is the next free offset and starts after
		// the four length bytes.
		int length0 = 4;
		for (int chan = 0; chan < 4; chan++) {
			byte[] dataChannel = new byte[2048];
			
			int blen = 0; // byte array pos
			// proceed channels steps
			ArrayList<ActionState> steps = channelSteps.get(chan);
			for (int i = 0; i < steps.size(); i++) { // walk through each step
				byte[] dataOut = null; // byte array to store encoded data
				ActionState step = steps.get(i);
				// Writes the channel index back into the model step, so saveTemplate later stores
				// it as valChan.
				step.level = chan; // set channel
				// Encoding NEXT STEP by ACTION-WAY
				if (step.type != 0) {
					dataOut = new byte[10];
					byte oType = (byte) (step.type - 1);
					byte oStage = (byte) step.stage;
					byte oChannel = (byte) step.channel;
					// Count of bytes that are used. The 10-byte scratch array is cut to this
					// length after the switch.
					byte olen = 1;

					switch (step.type) {
					case 1 :
					case 2 :
						// time as 16-bit little endian
						if (oStage == 0) {
							dataOut[1] = (byte) (step.timeTenths & 0xff);
							dataOut[2] = (byte) ((step.timeTenths >> 8) & 0xff);
							olen += 2;
						}
						break;
					// ---
					case 4 :
					case 6 :
						// Types 4 and 6 fall through to 3 and 5 with the stage forced to 0, so
						// they always carry a time. oStage was read earlier, so the header still
						// holds the stage as it was stored. The reset also persists into the
						// model.
						step.stage = 0; 
					case 3 :
					case 5 :
						// Servo value comes first, then the time if stage is 0. Type 3 with stage
						// 0, servo 79 and time 10 encodes as 0x20, 79, 10, 0, which is 4 bytes.
						dataOut[1] = (byte) step.servo;
						olen += 1;
						if (step.stage == 0) {
							dataOut[2] = (byte) (step.timeTenths & 0xff);
							dataOut[3] = (byte) ((step.timeTenths >> 8) & 0xff);
							olen += 2;
						}
						break;
					case 7:	// 0 selects the current channel, otherwise the value is 1-based
						// Turns the stored 1-based target into a 0-based one. For example, a
						// stored 2 on any channel encodes as 1, and a stored 0 on channel 3
						// encodes as 3.
						if (oChannel == 0) oChannel = (byte) chan;
						else oChannel -= 1;
						break;
					case 8:
						oChannel = 0; olen = 1;
						break;
					case 9:
						// Type 9 reuses header nibble 7, the same nibble type 8 gets from type-1,
						// and is told apart only by channel bits set to 1.
						oType = 7; oChannel = 1; olen = 1;
						break;
					}
					
					// Header byte: type-1 in the high nibble, stage in bits 2–3, channel in bits
					// 0–1. Type 5 (nibble 4) with stage 0 and channel 0 gives 0x40.
					dataOut[0] = (byte)((oType << 4) | (oStage << 2) | oChannel);
					dataOut = Arrays.copyOf(dataOut, olen);
				}
				// step encoded
				// write to data frame
				if (dataOut != null) {
					Log.d("main", Arrays.toString(dataOut));
					System.arraycopy(dataOut, 0, dataChannel, blen, dataOut.length);
					blen = blen + dataOut.length;
				}
				
			} // step
			Log.d("main", "---");
			dataChannel = Arrays.copyOf(dataChannel, blen);
			// The channel length is stored as one byte, so only its low 8 bits are kept.
			data[chan] = (byte) dataChannel.length;
			System.arraycopy(dataChannel, 0, data, length0, dataChannel.length);
			length0 = length0 + dataChannel.length;
		} // channel
		byte[] frame = Arrays.copyOf(data, length0);

		int crc = 0xff; // preset crc8 value
		// Table-driven CRC8 with preset 0xff and no final XOR, run over the length bytes and all
		// step bytes. The & 0xff turns the signed byte into a table index in 0..255.
		for (int p = 0; p < frame.length; p++) crc = crcTable.table[(crc ^ (frame[p] & 0xff)) & 0xff];
		// data still has the full buffer length, so the CRC byte goes right after the frame and
		// the copy on the next line keeps it.
		data[length0] = (byte)(crc & 0xff);
		data = Arrays.copyOf(data, length0+1); // with crc
		
		Log.d("main", Arrays.toString(data));
		return data;
	}
	
	
	public boolean checkStoragePermission(int req) {
		// Returns true when access is already granted or the platform is below API 23. Otherwise
		// it starts the request and returns false, and the caller's action resumes in
		// onRequestPermissionsResult under request code req.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				return true;
			String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			// ask the user for the permission
			ActivityCompat.requestPermissions(this, perms, req);
		} else
			return true;
		return false;
	}
	
	
	public final void applyPendingFile(){
		// after permission require and pendingFile set
		if (pendingFile != null && checkStoragePermission(3) && pendingFile.exists()){
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			templatePath = pendingFile.getPath(); 
			// The path is stored so onCreate reopens the same template on the next start.
			e.putString("template", templatePath);	
			e.commit();
			loadTemplate();
			refreshSteps();
		}
	}
	
	/**
	 * Loads the template file, or the saved "active" state when no template is set.
	 */
	public void loadTemplate() {
		if (templatePath != null) {
			channelSteps = new ArrayList<ArrayList>();
			channelSteps.add(new ArrayList());
			channelSteps.add(new ArrayList());
			channelSteps.add(new ArrayList());
			channelSteps.add(new ArrayList());
			try {
				File file = new File(templatePath);
				// The title is the file name without ".rc.json" and with its first letter
				// upper-cased. For example, "example.rc.json" becomes " Example".
				String name = file.getName().replace(".rc.json","");
				name = name.substring(0, 1).toUpperCase() + name.substring(1);
				this.setTitle(" " + name);
				// read file
				String text = null;
				try (FileInputStream fileInputStream = new FileInputStream(file)) {
				byte[] byteResponse = new byte[(int) file.length()];
				fileInputStream.read(byteResponse);
				text = new String(byteResponse, "utf-8");
				} catch (Exception ignored) {}
		        // An unreadable file leaves text null, so this throws and takes the empty-channel
		        // fallback. Any missing key or fewer than four arrays does the same.
		        JSONArray json = new JSONArray(text);
		        for(int j=0; j<4; j++){
		        	// Each entry uses the keys saveTemplate writes. The outer array must hold at
		        	// least four channel arrays.
		        	JSONArray chi = json.getJSONArray(j);
		        	for(int k=0; k<chi.length(); k++){
		            JSONObject chk = chi.getJSONObject(k);
		            ActionState a;
					a = new ActionState(chk.getInt("valDo"),
					chk.getInt("valOpt"), chk.getInt("valChanOrKey"), chk.getInt("valVal"),
					chk.getInt("valTime"), chk.getInt("valChan"));
		            channelSteps.get(j).add(a);
		        	}
		        }
			} catch (Exception e) {
				// The file is let go, so that saving never writes the empty channels over it.
				templatePath = null;
				channelSteps = null;
			}

		} else {
			// restore state
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			ArrayList<ArrayList> state = null;
			try {
				// Private file written by saveTemplate and by the clear and remove menu actions
				// through FileUtils.writeObject.
				fis = this.getApplicationContext().openFileInput("active");
				ois = new ObjectInputStream(fis);
				state = (ArrayList<ArrayList>) ois.readObject();
			} catch (FileNotFoundException e) {
				// no saved state yet
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				// Closing the ObjectInputStream also closes the file stream under it. The file
				// stream is closed on its own only when the object stream was never built.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			this.setTitle(" Новый шаблон");
			channelSteps = state;
		}

		// Covers a failed template parse, a missing or unreadable "active" file and a null stored
		// object. In each case the app starts from four empty channels so later code can index 0
		// to 3.
		if (channelSteps == null) {
			this.setTitle(" Новый шаблон");
			channelSteps = new ArrayList<ArrayList>(); 
			channelSteps.add(new ArrayList()); 
			channelSteps.add(new ArrayList()); 
			channelSteps.add(new ArrayList());
			channelSteps.add(new ArrayList()); 
		}
	}
	
	
	public void ensureExampleFile(){
        final File folder = new File(getExternalFilesDir(null).getAbsolutePath(), "RCTimer"); 
		// The example template is written only when the RCTimer folder is first created. If the
		// folder exists but the example is gone, it is not written again. Write failures are
		// ignored.
		if (!folder.exists()) {
			folder.mkdir();
				File file = new File(getExternalFilesDir(null).getAbsolutePath()+"/RCTimer", "example.rc.json");
				try{
				FileUtils.writeText(MainActivity.this,
		"[[{\"valChan\":0,\"valChanOrKey\":0,\"valDo\":1,\"valOpt\":1,\"valTime\":0,\"valVal\":0},{\"valChan\":0,\"valChanOrKey\":0,\"valDo\":6,\"valOpt\":0,\"valTime\":30,\"valVal\":200},{\"valChan\":0,\"valChanOrKey\":0,\"valDo\":6,\"valOpt\":0,\"valTime\":30,\"valVal\":0},{\"valChan\":0,\"valChanOrKey\":0,\"valDo\":6,\"valOpt\":0,\"valTime\":30,\"valVal\":200},{\"valChan\":0,\"valChanOrKey\":0,\"valDo\":7,\"valOpt\":0,\"valTime\":0,\"valVal\":0}],"+
		"[{\"valChan\":1,\"valChanOrKey\":1,\"valDo\":1,\"valOpt\":1,\"valTime\":0,\"valVal\":0},{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":4,\"valOpt\":0,\"valTime\":20,\"valVal\":200},{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":3,\"valOpt\":0,\"valTime\":10,\"valVal\":79},{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":3,\"valOpt\":0,\"valTime\":10,\"valVal\":24},{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":3,\"valOpt\":0,\"valTime\":10,\"valVal\":176},"+
		          "{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":4,\"valOpt\":0,\"valTime\":20,\"valVal\":0},{\"valChan\":1,\"valChanOrKey\":0,\"valDo\":7,\"valOpt\":0,\"valTime\":0,\"valVal\":0}],"+
		          "[{\"valChan\":2,\"valChanOrKey\":2,\"valDo\":2,\"valOpt\":1,\"valTime\":0,\"valVal\":0},{\"valChan\":2,\"valChanOrKey\":0,\"valDo\":1,\"valOpt\":0,\"valTime\":10,\"valVal\":0},{\"valChan\":2,\"valChanOrKey\":0,\"valDo\":1,\"valOpt\":0,\"valTime\":10,\"valVal\":0},"+
		          "{\"valChan\":2,\"valChanOrKey\":0,\"valDo\":2,\"valOpt\":0,\"valTime\":10,\"valVal\":0},{\"valChan\":2,\"valChanOrKey\":0,\"valDo\":1,\"valOpt\":0,\"valTime\":10,\"valVal\":0},{\"valChan\":2,\"valChanOrKey\":0,\"valDo\":7,\"valOpt\":0,\"valTime\":0,\"valVal\":0}],"+
		          "[{\"valChan\":3,\"valChanOrKey\":3,\"valDo\":1,\"valOpt\":1,\"valTime\":0,\"valVal\":0},{\"valChan\":3,\"valChanOrKey\":1,\"valDo\":7,\"valOpt\":0,\"valTime\":0,\"valVal\":0},{\"valChan\":3,\"valChanOrKey\":0,\"valDo\":7,\"valOpt\":0,\"valTime\":0,\"valVal\":0}]]",
		file
				);
			} catch (Exception ignored) {}
	   }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// show the app logo in the action bar
		getSupportActionBar().setLogo(R.drawable.ic_logo);
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// Order matters: channelSteps is loaded before the layouts are collected, and refreshSteps
		// runs only after all four layouts are in channelLayouts.
		templatePath = settings.getString("template", null);
		loadTemplate();
		chan1Layout = findViewById(R.id.chan1);
		chan2Layout = findViewById(R.id.chan2);
		chan3Layout = findViewById(R.id.chan3);
		chan4Layout = findViewById(R.id.chan4);
		channelLayouts.add(chan1Layout);
		channelLayouts.add(chan2Layout);
		channelLayouts.add(chan3Layout);
		channelLayouts.add(chan4Layout);
		
		// init rendering function here
		try{
			// If this throws, renderConfig stays null and is still passed to both renderers below.
			renderConfig = new ProtocolConfig();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		playbackRenderer = new SignalRenderer(renderConfig, new SignalRenderer.Listener() {
			@Override
			public void onRendered(short[] rendered) {
				// Marked as playing before the track starts. onMarkerReached clears the flag when
				// the last sample has played.
				playing = true;
				if (audioTrack != null){
					audioTrack.stop();
					audioTrack.release();
				}
				// Static mode needs the whole clip written before play(). The buffer size is in
				// bytes, so it is the sample count × 2 for mono 16-bit.
				audioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						44100, 	// sample rate
						AudioFormat.CHANNEL_OUT_MONO, 
						AudioFormat.ENCODING_PCM_16BIT,
						rendered.length * 2,	// 2 = mono 16 bit
						AudioTrack.MODE_STATIC );
				// For mono, one frame is one sample, so the marker at rendered.length fires at the
				// end of the clip.
				audioTrack.setNotificationMarkerPosition(rendered.length);
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioTrack t) { playing = false;}
					@Override
	                public void onPeriodicNotification(AudioTrack t) {}});
				audioTrack.write(rendered, 0, rendered.length);
				audioTrack.play();
			}});
		
		sampleRecorder = new SignalRenderer(renderConfig, new SignalRenderer.Listener() {
			@Override
			public void onRendered(short[] rendered) {
				// merge current buffer with recorded data
				short[][] parts = { recordedSamples, rendered };
				int total = 0;
				for (short[] part : parts) total += part.length;
				short[] merged = new short[total];
				int offset = 0;
				for (short[] part : parts) {
					System.arraycopy(part, 0, merged, offset, part.length);
					offset += part.length;
				}
				recordedSamples = merged;
				// Cleared only after recordedSamples holds the merged buffer, so a thread waiting
				// on this flag sees the full data.
				recording = false;
			}});
		
		findViewById(R.id.button)
		   .setOnClickListener(new Button.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  showProgress(true);
		    	  // AudioSender runs off the UI thread, with the progress dialog shown first.
		    	  Thread thread = new Thread(new AudioSender(MainActivity.this));
		    	  thread.start();
		      }});
		refreshSteps();
		handleIntentData();
	}
	
	public final void showFragment(FileDialog fragment, String tag) {
	    Bundle args = new Bundle();
	    args.putString("extension", ".rc.json");
	    args.putSerializable("start_directory", 
		    		new File(this.getExternalFilesDir(null).getAbsolutePath(), "RCTimer"));
	    fragment.setArguments(args);
	    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
	    fragment.show(getSupportFragmentManager(), tag);
	}

	
    public Dialog pd = null;
	public final void showProgress(boolean show) {
		// Built once and reused, so show and dismiss always act on the same dialog.
		if (pd == null){ 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(R.layout.progress);
			pd = builder.create();
		}
		if (show){
			pd.show();
		} else {
			pd.dismiss();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		case R.id.info: {
			Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);
			startActivityForResult(myIntent, 222);
		}	break;
		    
	    case R.id.wav: { 
	    		showProgress(true);
	    		// WAV export and sending run on new threads, with the progress dialog shown first.
	    		Thread thread = new Thread(new WavExporter(this, this));
	    		thread.start();
	    }	break;
	    case R.id.send: {
	    		showProgress(true);
	    		Thread thread = new Thread(new AudioSender(this));
	    		thread.start();  
	    } 	break;
	    case R.id.save: {
	    	// Codes 2 (save) and 1 (open) tell onRequestPermissionsResult which dialog to open
	    	// once access is granted.
	    	if (checkStoragePermission(2)){
	    		ensureExampleFile();
		    	FileDialog save = new SaveFileDialog();
		    	showFragment(save, SaveFileDialog.class.getName());
	    	}
	    	}	break;
		case R.id.open: {
			if (checkStoragePermission(1)){
				ensureExampleFile();
				FileDialog open = new OpenFileDialog();
				showFragment(open, OpenFileDialog.class.getName());
			}
		} 	break;
	    
		case R.id.clear: { 
			AlertDialog.Builder al = new AlertDialog.Builder(this);
			al.setTitle("Удалить");
			String s = "Файл " + templatePath + " будет удален. Продолжить?";
			al.setMessage(s);
			al.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
					// Runs only after the user confirms. It deletes the template file, then resets
					// to four empty channels.
					if (templatePath != null){
						try {
							File file = new File(templatePath);
							file.delete();
						} catch (Exception ignore) {}
					}
					channelSteps = new ArrayList<ArrayList>(); 
					channelSteps.add(new ArrayList()); 
					channelSteps.add(new ArrayList()); 
					channelSteps.add(new ArrayList());
					channelSteps.add(new ArrayList());
					
					SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					templatePath = null;
					// Passing null to putString removes the key, so the next start takes the
					// "active" path in loadTemplate.
					e.putString("template", templatePath);	e.commit();
					MainActivity.this.setTitle( " Новый шаблон");
					// The "active" file is overwritten with the empty channels so an older saved
					// state is not restored later.
					FileUtils.writeObject(MainActivity.this, channelSteps, "active");
					refreshSteps();
			  }
			});
			al.setNegativeButton(android.R.string.no, null);
			al.setIcon(android.R.drawable.ic_dialog_alert);
			al.show();
		
		}	break;
		
		case R.id.remove: { 
					// Same reset as the clear action, but it asks for no confirmation and leaves
					// the template file on disk.
					channelSteps = new ArrayList<ArrayList>(); 
					channelSteps.add(new ArrayList()); 
					channelSteps.add(new ArrayList()); 
					channelSteps.add(new ArrayList());
					channelSteps.add(new ArrayList());
					
					SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					templatePath = null;
					e.putString("template", templatePath);	e.commit();
					MainActivity.this.setTitle( " Новый шаблон");
					FileUtils.writeObject(MainActivity.this, channelSteps, "active");
					refreshSteps();
		}	break;
		
		case R.id.share: { 
			// Sharing needs a file on disk. The break inside this block leaves the switch after
			// the notice is shown.
			if (templatePath == null) {
				AlertDialog.Builder al = new AlertDialog.Builder(this); 
				al.setTitle("Поделиться");
				String s = "Сохраните шаблон перед тем как им делиться";
				al.setMessage(s);
				al.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
				  }     });
				al.setIcon(android.R.drawable.ic_dialog_alert);
				al.show();
				break;
			}
		    File file = new File(templatePath);
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("application/json");
		    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    startActivity(Intent.createChooser(shareIntent, "Поделиться"));
		}	break;
	    } 
	    return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mClear = menu.findItem(R.id.clear);
		MenuItem mShare = menu.findItem(R.id.share);
		MenuItem mSave = menu.findItem(R.id.save);
		MenuItem mWav = menu.findItem(R.id.wav);
		
		// Clear, share and WAV export are offered only when a template file is open.
		if (templatePath != null){ 
			mClear.setVisible(true);
			mShare.setVisible(true);
			mWav.setVisible(true);
		} else { 
			mClear.setVisible(false);
			mShare.setVisible(false);
			mWav.setVisible(false);	
		}
		
		boolean e0 = channelSteps.get(0).size() == 0;
		boolean e1 = channelSteps.get(1).size() == 0;
		boolean e2 = channelSteps.get(2).size() == 0;
		boolean e3 = channelSteps.get(3).size() == 0;
		
		// Save is hidden when all four channels are empty.
		if (e1 && e2 && e3 && e0) {
			mSave.setVisible(false);
		} else { mSave.setVisible(true); }
		
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only one permission is ever requested, so only the first result is checked. The request
		// code picks the action that was waiting for it.
		if (grantResults.length > 0)
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 1) {
					ensureExampleFile();
					FileDialog open = new OpenFileDialog();
					showFragment(open, OpenFileDialog.class.getName());
				}
				if (requestCode == 2) {
					ensureExampleFile();
					FileDialog save = new SaveFileDialog();
					showFragment(save, SaveFileDialog.class.getName());
				}
				if (requestCode == 3) {
					applyPendingFile();
				}
 
			}
	}

	@Override
	public void onFileSelected(FileDialog fdialog, File chosenFile) {
		String name = chosenFile.getPath();
		// The exact class is compared, so a subclass of either dialog matches neither branch.
		if (fdialog.getClass() == OpenFileDialog.class) {
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			templatePath = name;  
			e.putString("template", templatePath);	e.commit();
			loadTemplate();
			refreshSteps();
		}

		if (fdialog.getClass() == SaveFileDialog.class) {
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			templatePath = name;  
			e.putString("template", templatePath);	e.commit();
			// Save writes the current steps to the chosen path, while open reads and replaces
			// them.
			saveTemplate();
		}
	}
	
	/**
	 * Refresh the  table contents
	 */
	public final void refreshSteps() {
		// Focus is cleared before the views are removed, since the focused view may be one of
		// them.
		View focused = this.getCurrentFocus();
		if (focused != null) { focused.clearFocus(); }
		for(int chan = 0; chan < 4; chan++){
			LinearLayout layout = channelLayouts.get(chan);
			ArrayList<ActionState> steps = channelSteps.get(chan);
			layout.removeAllViews();
			View view = getLayoutInflater().inflate(R.layout.num, null);
			TextView textview = view.findViewById(R.id.num);
			textview.setText("" +(chan+1));
			layout.addView(view);
		
			
			view = getLayoutInflater().inflate(R.layout.next, null);
			// Leading insert view, so a tap inserts a new step at index 0.
			view.setTag(R.id.TAG_CHANNEL, new Integer(chan));
			view.setTag(R.id.TAG_STEP, new Integer(0));
			view.setOnClickListener(addStepListener);
			layout.addView(view);
			
			boolean addStop = true;
			for (int i = 0; i < steps.size(); i++) {
				
				view = getLayoutInflater().inflate(R.layout.step, null);
				TextView tv = view.findViewById(R.id.text1);
				String lb = steps.get(i).toString();
				tv.setText(lb);
				final ActionState state = steps.get(i);
				view.setTag(R.id.TAG_DATA, state);
				view.setTag(R.id.TAG_CHANNEL, new Integer(chan));
				view.setTag(R.id.TAG_STEP, new Integer(i));
				view.setOnClickListener(stepClickListener);
				view.setClickable(true);
				layout.addView(view);
				

				view = getLayoutInflater().inflate(R.layout.next, null);
				view.setTag(R.id.TAG_CHANNEL, new Integer(chan)); 
				// Each insert view after step i inserts at i+1, that is, right after that step.
				view.setTag(R.id.TAG_STEP, new Integer(i + 1)); 
				view.setOnClickListener(addStepListener);
				final View next = view;
				layout.addView(view);

				// a step of type 8 ends the channel by itself
				addStop = (state.type != 8);
				if (state.type == 7 
						&& state.channel == 0) // loops within the channel, so it never stops
					addStop = false;
				// scroll to the newly added step
				if (chan == this.highlightChannel && i == this.highlightStep) {
					final HorizontalScrollView scroller = (HorizontalScrollView) layout.getParent();
					// Posted so the scroll runs after layout, when next.getLeft() holds its real
					// position. Each channel layout must sit directly inside a
					// HorizontalScrollView for the cast above.
					scroller.post(new Runnable() {
						@Override
						public void run() {
							scroller.scrollTo(next.getLeft(), 0);
						}
					});

				}
			}
			if (addStop) {
				TextView textview2 = new TextView(this);
				String s = "Стоп";
				textview2.setText(s);
				textview2.setTextColor(Color.parseColor("#bbbbbb"));
				layout.addView(textview2);
			}
		}
		this.highlightChannel = -1;
		this.highlightStep = -1;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// get a state
				ActionState state = (ActionState) data.getExtras().getSerializable("data");
				Integer channel = (Integer) data.getExtras().get("channel");
				Integer step = (Integer) data.getExtras().get("step");
				// modify channel group
				ArrayList<ActionState> chan = channelSteps.get(channel);
				chan.set(step, state);
				refreshSteps();
			} else if (resultCode == RESULT_CANCELED) {
				// remove step from channel
				Integer channel = (Integer) data.getExtras().get("channel");
				Integer step = (Integer) data.getExtras().get("step");
				ArrayList<ActionState> chan = channelSteps.get(channel);
				// intValue() selects remove(int) by index, not remove(Object), which would look
				// for an equal Integer.
				chan.remove(step.intValue());
				refreshSteps();
			}
		}
		
		// auto-save after return
		saveTemplate();
		 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A track that still plays a frame is left to its marker, which clears playing.
		if (audioTrack != null && !playing) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so handleIntentData reads it and not the one the activity was
		// started with.
		setIntent(intent);
		handleIntentData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving on every stop keeps the template or the "active" file current when the app goes
		// to the background.
		saveTemplate();
	}

	public final void handleIntentData() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri == null){
			return;
		}
		String path = uri.getPath();
		// Only a file on the shared storage is taken, never one of the app's private data.
		try {
			// Canonical paths resolve ".." and symbolic links before the compare. The separator is
			// appended so that a sibling such as "/a/bc" does not pass as being under "/a/b".
			if (!new File(path).getCanonicalPath().startsWith(
					Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) return;
		} catch (IOException e) {
			return;
		}
		pendingFile = new File(path);
		applyPendingFile();
	}
	
	public void saveTemplate(){
		if (templatePath != null) {
			File path = new File(templatePath);
			String name;
		    try {
		        JSONArray mainArray = new JSONArray();
		        // Writes one array per channel, each holding one object per step. The keys match
		        // the ones loadTemplate reads, so a saved file loads back into the same steps.
		        for(int k=0; k<4; k++){
		        JSONArray subArray = new JSONArray();
		        for(int j=0; j<channelSteps.get(k).size(); j++){
			        JSONObject jsonObject = new JSONObject();
			        ActionState a = (ActionState) channelSteps.get(k).get(j);
			        jsonObject.put("valDo", a.type);
			        jsonObject.put("valOpt", a.stage);
			        jsonObject.put("valChanOrKey", a.channel);
			        jsonObject.put("valVal", a.servo);
			        jsonObject.put("valTime", a.timeTenths);
			        jsonObject.put("valChan", a.level);
			        subArray.put(jsonObject);
		        }
		        mainArray.put(subArray);
		        }
		        FileUtils.writeText(MainActivity.this, mainArray.toString(), path);
		    } catch (Exception ex) { }
		    name = path.getName().replace(".rc.json","");
			name = name.substring(0, 1).toUpperCase() + name.substring(1);
			this.setTitle(" " + name); 
		}
		else {
			// With no template, the steps are serialized to the private "active" file that
			// loadTemplate restores when no path is set.
			FileUtils.writeObject(MainActivity.this, channelSteps, "active");
			 this.setTitle(" Новый шаблон"); 
		}
	}

}
