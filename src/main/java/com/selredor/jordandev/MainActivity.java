/*
 * Registers for the playlist manager's broadcasts before starting any service, then starts the
 * audio cache and a load of PLAYLIST_FILE. A NOT_LOADED reply seeds an empty playlist and asks for
 * an expansion that also saves; any other reply it listens for shows the manager's current
 * playlist.
 */
package com.selredor.jordandev;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the audio cache, loads the playlist (building it from the bundled arrays on a first run)
 * and lists its tracks; tapping a track downloads it into the cache.
 */
public class MainActivity extends Activity {
    static final String PLAYLIST_ID = "jordandev";
    /**
     * One file name serves both the load and the save after expansion.
     */
    static final String PLAYLIST_FILE = "playlist";
    RecyclerView tracks;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; EXPANDED is not in the filter, so after an expansion the
            // list appears on the SAVED broadcast.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A first run: build the playlist from the bundled arrays and save it
                PlaylistManager.setCurrentPlaylist(new Playlist(
                        PLAYLIST_ID, getString(R.string.playlist_directory), getApplicationContext()));
                // true asks the manager to save the expanded playlist to PLAYLIST_FILE.
                startService(PlaylistManager.createExpandIntent(MainActivity.this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILE, true));
            } else {
                showTracks(PlaylistManager.getCurrentPlaylist());
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = new RecyclerView(this);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        setContentView(tracks);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // The manager's broadcasts carry the DEFAULT category, so the filter must list it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(new Intent("com.example.app.AudioCache.action.START", null, this, AudioCacheService.class));
        // createLoadIntent passes a maximum age of 0, so a readable file of any age loads.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }
    @Override
    protected void onDestroy() {
        // Unregistered here so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }
    private void showTracks(final Playlist playlist) {
        // Null when the manager holds no playlist; the list then stays as it was.
        if (playlist == null) {
            return;
        }
        tracks.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TextView title = (TextView) holder.itemView;
                // files and titles are read at the same position, but the count comes from titles,
                // so files must be at least as long.
                String file = playlist.files[position];
                title.setText(playlist.titles[position]);
                title.setOnClickListener(view -> download(file));
            }
            @Override
            public int getItemCount() {
                return playlist.titles.length;
            }
        });
    }
    private void download(String file) {
        // The request carries the track's file entry as FROM_URI and nothing else.
        Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
        intent.putExtra("com.example.app.extra.FROM_URI", file);
        startService(intent);
    }
}
