/*
 * Shows a bhajan text picked from a spinner, in Hindi or Roman script with an optional English
 * translation, and streams the matching recording. The spinner position is the single key.
 * findBhajan turns it into string resource names that getStringValue looks up, and findUrl turns
 * it into the stream address. A selection change stops playback, then reloads the text and the
 * address. mediaPlayer prepares the shared MediaPlayer asynchronously on the first tap and
 * mediaStop releases and replaces it, while the prepared flag records whether the current player
 * already has a data source.
 */
package com.lordavo.yeshubhajan;

import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends AppCompatActivity{

    ArrayAdapter<String> adapter;
    ArrayAdapter<String> adapterHindi;
    Spinner spinnerDropDown;
    /**
     * Exactly one of hindi and roman is true at a time, since the script switch sets them
     * together; english toggles the translation independently.
     */
    boolean hindi = true;
    boolean roman = false;
    boolean english = false;

    String bhajanTitle="";
    /**
     * Index of the selected spinner item; index 0 is refused for playback, and the same index
     * names the text resources and the audio file.
     */
    int positionNumber = 0;
    /**
     * Holds the position from the previous selection, so that reselecting the same index, as after
     * a script switch, does not stop playback.
     */
    int previousPosition = 0;
    /**
     * True once the current player has been given a data source; only mediaStop clears it, when
     * the player is replaced.
     */
    boolean prepared = false;
    String baseUrl = "http://www.songsite.example/wp-content/uploads/bhajan";
    String bhajanUrl = "";

    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake while this activity is visible, so the text stays readable
        // during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPlayer = new MediaPlayer();

        spinnerDropDown = findViewById(R.id.spinner1);
        // Both title arrays are read by the same index, so index n must name the same bhajan in
        // each.
        adapter=new ArrayAdapter<String>(this,R.layout.my_spinner,getResources().getStringArray(R.array.bhajan_titles));
        adapterHindi = new ArrayAdapter<String>(this,R.layout.my_spinner,getResources().getStringArray(R.array.bhajan_titles_hindi));
        // The first adapter follows the initial flags, which start on Hindi.
        if (hindi) {
            spinnerDropDown.setAdapter(adapterHindi);
        }
        if (roman) {
            spinnerDropDown.setAdapter(adapter);
        }

        Toast.makeText(getApplicationContext(), "You must have an internet connection to stream music. But you can view bhajans offline.", Toast.LENGTH_LONG).show();

        spinnerDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bhajanTitle = (String) parent.getItemAtPosition(position);
                positionNumber = spinnerDropDown.getSelectedItemPosition();
                // The stop runs before previousPosition is updated, since comparing the two is
                // what detects a new bhajan.
                if (positionNumber != previousPosition) {
                    mediaStop();
                }
                previousPosition = positionNumber;
                // Text and address are rebuilt only after positionNumber holds the new index.
                findBhajan();
                findUrl();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        SwitchCompat romanToggle = findViewById(R.id.romanToggle);
        romanToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    hindi = false;
                    roman = true;
                    spinnerDropDown.setAdapter(adapter);
                }
                else {
                    hindi = true;
                    roman = false;
                    spinnerDropDown.setAdapter(adapterHindi);
                }
                // After the adapter swap, the same index is selected again, so the same bhajan
                // shows in the other script's list.
                spinnerDropDown.setSelection(positionNumber);

            }
        });

        SwitchCompat translationToggle = findViewById(R.id.translationToggle);
        translationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches reload the text; findBhajan fills or clears the translation view
                // from the english flag.
                if(isChecked) {
                    english=true;
                    findBhajan();
                }
                else {
                    english=false;
                    findBhajan();
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends any stream and resets the button.
        mediaStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, but only share has an action.
        switch(item.getItemId())  {
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, bhajanTitle);
                TextView bhajanContent = findViewById(R.id.bhajanContent);
                TextView translationContent = findViewById(R.id.translationContent);
                String bhajanText = bhajanContent.getText().toString();
                if(translationContent!=null) {
                    bhajanText = bhajanText + "\n\n" + translationContent.getText().toString() + "\n\nExported from the Yeshu Bhajan App\nwww.songsite.example";

                }
                // The check looks only at the bhajan view, so an empty bhajan blocks sharing even
                // though the footer was already appended.
                if (bhajanContent.getText().toString().equals("")) {
                    Toast.makeText(this, "You must select a bhajan to share first!", Toast.LENGTH_SHORT).show();

                }
                else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, bhajanText);
                    startActivity(Intent.createChooser(shareIntent, "Share Via"));
                }
                break;
        }

        return true;
    }

    /**
     * Example: with roman set and position 3, the text comes from trbhajan_3, and with hindi set
     * it comes from bhajan_3. translation_3 fills the translation view only when english is set;
     * otherwise that view is blanked.
     */
    private void findBhajan() {
        TextView bhajanText = findViewById(R.id.bhajanContent);
        if (roman) {
            String resourceName = "trbhajan_" + positionNumber;
            String myStringValue = getStringValue(resourceName);

            bhajanText.setText(myStringValue);
        }

        if(hindi) {
            String resourceName = "bhajan_" + positionNumber;
            String myStringValue = getStringValue(resourceName);
            bhajanText.setText(myStringValue);
        }
        TextView translationText = findViewById(R.id.translationContent);
        if (english) {
            String resourceName = "translation_" + positionNumber;
            String myStringValue = getStringValue(resourceName);
            translationText.setText(myStringValue);
        }
        else {
            translationText.setText("");
        }
    }

    public String getStringValue(String name) {
        String packageName = getBaseContext().getPackageName();
        Resources resources = getBaseContext().getResources();
        // getIdentifier resolves the name at run time and returns 0 when no string resource has
        // it, which the next check turns into null.
        int resourceId = resources.getIdentifier(name, "string", packageName);

        if (resourceId == 0) {
            /**
             * no such string resource
             */
            return null;
        } else {
            /** get the value */
            return resources.getString(resourceId);
        }
    }

    public void mediaPlayer(View view) {
        // Position 0 never streams; the user is asked to pick a bhajan instead.
        if (positionNumber != 0) {

            // A tap while playing acts as stop.
            if (mPlayer.isPlaying()) {
                mediaStop();
            } else {
                final Button playButton = findViewById(R.id.playButton);
                final ProgressBar progressBarBuffer = findViewById(R.id.progressBar);

                progressBarBuffer.setVisibility(View.VISIBLE);

                // prepared is set before setDataSource so that if that call throws, mediaStop,
                // which acts only when prepared is true, still releases the player and resets the
                // button. A second tap during preparation skips this block, because prepared is
                // already true, and only registers the listeners again.
                if (!prepared) {
                    prepared = true;
                    try {
                        mPlayer.setDataSource(bhajanUrl);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaStop();
                    }
                }
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // Once buffering ends, the progress bar hides and the button becomes a
                        // stop control.
                        progressBarBuffer.setVisibility(View.GONE);
                        playButton.setText("Stop");
                        player.start();
                    }
                });
                // A stream that ends, or fails, gives the player back so the next tap streams again.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        mediaStop();
                    }
                });
            }
        }
        else {
            Toast.makeText(getApplicationContext(),"You have to select a bhajan first!",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Does nothing when prepared is false, so onStop, item selection and the play button can call
     * it whether or not anything was streaming.
     */
    public void mediaStop() {
        if (prepared) {
            // A player that plays, prepares or has finished is torn down. release() holds in each
            // of those states, and the player is replaced by a fresh one in the idle state, and
            // prepared is cleared so the next play sets the data source again.
            mPlayer.release();
            mPlayer = new MediaPlayer();
            prepared = false;
            Button playButton = findViewById(R.id.playButton);
            playButton.setText("Listen");
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

    }

    private void findUrl() {
        // Example: position 5 gives baseUrl followed by "5.mp3", so the requested file is
        // bhajan5.mp3 under the uploads path.
        bhajanUrl = baseUrl + positionNumber + ".mp3";
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player is current, including a fresh idle one left behind by
        // mediaStop.
        if (mPlayer != null) {
            mPlayer.release();
        }

        super.onDestroy();
    }

}
