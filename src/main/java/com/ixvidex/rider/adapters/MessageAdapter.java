/*
 * Renders a Firestore chat conversation in a RecyclerView, picking one of eight row layouts from
 * the message type (text, image, audio, location) and from whether the signed-in user sent it.
 * Each bind also marks incoming messages as read by writing status 3 back to Firestore. Audio rows
 * share one MediaPlayer owned by the adapter. playingPosition and playingHolder record which row
 * plays and which holder shows it, and a Handler tick every 100 ms moves that holder's seek bar.
 * Clips are fetched from Firebase Storage into a fixed folder on external storage and played from
 * there, while images and map previews load through Glide.
 */
package com.ixvidex.rider.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.models.MessageModel;

import java.io.File;
import java.io.IOException;

/**
 * State here is shared by every row. The audio holders are inner, non-static classes, so they read
 * and change playingPosition, playingHolder and mediaPlayer directly. The text, image and location
 * holders are static and get what they need as arguments. The Handler.Callback side runs the seek
 * bar ticks.
 */
public class MessageAdapter extends FirestoreAdapter<RecyclerView.ViewHolder> implements Handler.Callback {

    /**
     * View type codes. Positive values are rows from other senders, drawn on the left. Negative
     * values are rows the signed-in user sent, drawn on the right. A 0 from getItemViewType means
     * a null or unknown message.
     */
    private static final int TEXT_TYPE_LEFT = 1;

    private static final int IMAGE_TYPE_LEFT = 2;

    private static final int AUDIO_TYPE_LEFT = 3;

    private static final int LOCATION_TYPE_LEFT = 4;

    /**
     * Each right-hand code is the negation of its left-hand partner, so TEXT_TYPE_RIGHT is
     * -TEXT_TYPE_LEFT, IMAGE_TYPE_RIGHT is -IMAGE_TYPE_LEFT, and so on.
     */
    private static final int TEXT_TYPE_RIGHT = -1;

    private static final int IMAGE_TYPE_RIGHT = -2;

    private static final int AUDIO_TYPE_RIGHT = -3;

    private static final int LOCATION_TYPE_RIGHT = -4;

    private OnMessageSelectedListener mListener;

    private Context mContext;

    /**
     * Captured once at construction. Its uid decides left or right and whether a message counts as
     * incoming for the read update.
     */
    private FirebaseUser mUser;

    /**
     * Adapter position of the row whose clip is loaded in mediaPlayer, or -1 when none is. A row
     * counts as playing only while this equals its getAdapterPosition().
     */
    private int playingPosition = -1;
    /**
     * Built with this adapter as its callback on the constructing thread's Looper, so ticks and
     * handleMessage run on that same thread.
     */
    private Handler uiUpdateHandler;
    /**
     * Holder now showing the playing row. It is null after that row is recycled off screen, and
     * onBindViewHolder sets it again when the row comes back.
     */
    private RecyclerView.ViewHolder playingHolder;
    /**
     * The single player for all audio rows, null when nothing is loaded. Starting another row
     * releases the previous player first, so one clip plays at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Handler message id for the periodic seek bar refresh.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 1845;
    /**
     * Stamped onto each message in onBindViewHolder. The audio holders read it back from the
     * message to build the Storage path.
     */
    private String mConversationId;

    /**
     * The query goes to FirestoreAdapter, which supplies the snapshots read through getSnapshot.
     * The Handler is created here, so the adapter has to be built on a thread that has a Looper.
     */
    protected MessageAdapter(Query query, OnMessageSelectedListener listener, Context context, String conversationId) {
        super(query);

        mListener = listener;
        mContext = context;
        mConversationId=conversationId;
        uiUpdateHandler = new Handler(this);
        mUser = FirebaseAuth.getInstance().getCurrentUser();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            case TEXT_TYPE_LEFT:
                View textLeftView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_type_left, parent, false);
                return new TextTypeLeftViewHolder(textLeftView);

            case TEXT_TYPE_RIGHT:
                View textRightView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_type_right, parent, false);
                return new TextTypeRightViewHolder(textRightView);

            case IMAGE_TYPE_LEFT:
                View imageLeftView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_type_left, parent, false);
                return new ImageTypeLeftViewHolder(imageLeftView);

            case IMAGE_TYPE_RIGHT:
                View imageRightView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.image_type_right, parent, false);
                return new ImageTypeRightViewHolder(imageRightView);

            case LOCATION_TYPE_LEFT:
                View locationLeftView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.location_type_left, parent, false);
                return new LocationTypeLeftViewHolder(locationLeftView);

            case LOCATION_TYPE_RIGHT:
                View locationRightView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.location_type_right, parent, false);
                return new LocationTypeRightViewHolder(locationRightView);

            case AUDIO_TYPE_LEFT:
                View audioLeftView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.audio_type_left, parent, false);
                return new AudioTypeLeftViewHolder(audioLeftView);

            case AUDIO_TYPE_RIGHT:
                View audioRightView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.audio_type_right, parent, false);
                return new AudioTypeRightViewHolder(audioRightView);

            default:
                View defaultView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_type, parent, false);
                return new LocationTypeLeftViewHolder(defaultView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // toObject decodes the snapshot into MessageModel. When it gives null, the play-state step
        // below still runs but no content is bound.
        MessageModel message = getSnapshot(position).toObject(MessageModel.class);

        String time = "";
        // The playing row can come back on a different holder after scrolling. Rebinding here
        // points playingHolder at it and redraws the bar and buttons from the live player.
        if (position == playingPosition) {
            playingHolder = holder;
            updatePlayingView();
        } else {
            // Every other row gets the stopped look, including a reused holder that last showed
            // the playing row. Without this it would keep a moving bar or a pause button that
            // belongs to another message.
            updateNonPlayingView(holder);
        }
        if (message != null) {
            message.setConversationId(mConversationId);
            // Incoming messages below status 3 get status 3 in Firestore. The write repeats on
            // each bind until a snapshot carrying the new status arrives, and it sets the same
            // value each time.
            if (!message.getSender().equals(mUser.getUid()) && message.getStatus() < 3) {
                updateStatusMessageFirestore(message.getConversationId(), getSnapshot(position).getId());
            }
            // A null timestamp leaves time as the empty string. The right-hand holders also swap
            // in a clock icon for that case.
            if (message.getTimestamp() != null) {
                time = (String) converteTimestamp(message.getTimestamp().getTime());
            }
            // Each cast relies on getItemViewType having picked the holder with the very same type
            // string and sender test. If the two drift apart, the cast throws ClassCastException
            // here. Types outside the four cases bind nothing.
            switch (message.getType()) {
                case "text":
                    if (message.getSender().equals(mUser.getUid())) {
                        ((TextTypeRightViewHolder) holder).bindTextType(message, time);
                    } else {
                        ((TextTypeLeftViewHolder) holder).bindTextType(message, time);
                    }
                    break;
                case "image":
                    if (message.getSender().equals(mUser.getUid())) {
                        ((ImageTypeRightViewHolder) holder).bindImageType(message, time, mContext);
                    } else {
                        ((ImageTypeLeftViewHolder) holder).bindImageType(message, time, mContext);
                    }
                    break;
                case "audio":
                    if (message.getSender().equals(mUser.getUid())) {
                        ((AudioTypeRightViewHolder) holder).bindAudioType(message, time);
                    } else {
                        ((AudioTypeLeftViewHolder) holder).bindAudioType(message, time);
                    }
                    break;
                case "location":
                    if (message.getSender().equals(mUser.getUid())) {
                        ((LocationTypeRightViewHolder) holder).bindLocationType(message, time, mContext);
                    } else {
                        ((LocationTypeLeftViewHolder) holder).bindLocationType(message, time, mContext);
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        MessageModel message = getSnapshot(position).toObject(MessageModel.class);

        if (message != null) {
            switch (message.getType()) {
                case "text":
                    if (message.getSender().equals(mUser.getUid())) {
                        return TEXT_TYPE_RIGHT;
                    } else {
                        return TEXT_TYPE_LEFT;
                    }
                case "image":
                    if (message.getSender().equals(mUser.getUid())) {
                        return IMAGE_TYPE_RIGHT;
                    } else {
                        return IMAGE_TYPE_LEFT;
                    }
                case "audio":
                    if (message.getSender().equals(mUser.getUid())) {
                        return AUDIO_TYPE_RIGHT;
                    } else {
                        return AUDIO_TYPE_LEFT;
                    }
                case "location":
                    if (message.getSender().equals(mUser.getUid())) {
                        return LOCATION_TYPE_RIGHT;
                    } else {
                        return LOCATION_TYPE_LEFT;
                    }

            }
        }

        // Reached for a null message or a type no case names. onCreateViewHolder's default branch
        // handles the 0.
        return 0;
    }

    /**
     * Turns epoch milliseconds into display text. The flags ask for the time only, with
     * abbreviated names, formatted for the context's locale and its 12 or 24 hour setting.
     */
    private CharSequence converteTimestamp(long time) {
        return DateUtils.formatDateTime(mContext, time,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Builds the path tenants / tenant string resource / conversations / conversationId / messages
     * / messageId and sets that document's status field to 3. No listener is added to the returned
     * task. If the write does not land, the row stays below 3 and the next bind writes again.
     */
    private void updateStatusMessageFirestore(String conversationId, String messageId) {
        Log.d("MessageAdapter", "updateStatusMessageFirestore()");
        FirebaseFirestore databaseRef = FirebaseFirestore.getInstance();

        DocumentReference messageRef = databaseRef.collection("tenants")
                .document(mContext.getString(R.string.tenant))
                .collection("conversations")
                .document(conversationId)
                .collection("messages")
                .document(messageId);

        messageRef.update("status", 3);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (playingPosition == holder.getAdapterPosition()) {
            updateNonPlayingView(playingHolder);
            playingHolder = null;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Each tick copies the player position, in milliseconds, into the bar and posts the next
        // tick 100 ms later. The loop therefore lasts while playingHolder is an audio holder. Once
        // playingHolder is null or of another type, no new tick is posted and false is returned.
        if (message.what == MSG_UPDATE_SEEK_BAR) {
            if (playingHolder instanceof AudioTypeLeftViewHolder) {
                ((AudioTypeLeftViewHolder) playingHolder).seekBar.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
            } else if (playingHolder instanceof AudioTypeRightViewHolder) {
                ((AudioTypeRightViewHolder) playingHolder).seekBar.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
            }
        }
        return false;
    }

    /**
     * Syncs playingHolder with the player. The bar's max is the clip duration and its progress the
     * current position, both in milliseconds, so 15000 out of 60000 means a quarter through. When
     * the player is playing, pause shows and ticks start; when paused, play shows and pending
     * ticks are cancelled. The method does nothing when playingHolder is null, as after a failed
     * startMediaPlayer.
     */
    private void updatePlayingView() {
        if (playingHolder instanceof AudioTypeLeftViewHolder) {
            ((AudioTypeLeftViewHolder) playingHolder).seekBar.setMax(mediaPlayer.getDuration());
            ((AudioTypeLeftViewHolder) playingHolder).seekBar.setProgress(mediaPlayer.getCurrentPosition());

            if (mediaPlayer.isPlaying()) {
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                ((AudioTypeLeftViewHolder) playingHolder).playButton.setVisibility(View.GONE);
                ((AudioTypeLeftViewHolder) playingHolder).pauseButton.setVisibility(View.VISIBLE);
                ((AudioTypeLeftViewHolder) playingHolder).downloadButton.setVisibility(View.GONE);
                ((AudioTypeLeftViewHolder) playingHolder).progressBar.setVisibility(View.GONE);

            } else {
                // Pausing cancels the queued tick, so the bar holds at the paused position until
                // playback resumes.
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
                ((AudioTypeLeftViewHolder) playingHolder).playButton.setVisibility(View.VISIBLE);
                ((AudioTypeLeftViewHolder) playingHolder).pauseButton.setVisibility(View.GONE);
                ((AudioTypeLeftViewHolder) playingHolder).downloadButton.setVisibility(View.GONE);
                ((AudioTypeLeftViewHolder) playingHolder).progressBar.setVisibility(View.GONE);
            }
        } else if (playingHolder instanceof AudioTypeRightViewHolder) {
            ((AudioTypeRightViewHolder) playingHolder).seekBar.setMax(mediaPlayer.getDuration());
            ((AudioTypeRightViewHolder) playingHolder).seekBar.setProgress(mediaPlayer.getCurrentPosition());

            if (mediaPlayer.isPlaying()) {
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                ((AudioTypeRightViewHolder) playingHolder).playButton.setVisibility(View.GONE);
                ((AudioTypeRightViewHolder) playingHolder).pauseButton.setVisibility(View.VISIBLE);
                ((AudioTypeRightViewHolder) playingHolder).downloadButton.setVisibility(View.GONE);
                ((AudioTypeRightViewHolder) playingHolder).progressBar.setVisibility(View.GONE);

            } else {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
                ((AudioTypeRightViewHolder) playingHolder).playButton.setVisibility(View.VISIBLE);
                ((AudioTypeRightViewHolder) playingHolder).pauseButton.setVisibility(View.GONE);
                ((AudioTypeRightViewHolder) playingHolder).downloadButton.setVisibility(View.GONE);
                ((AudioTypeRightViewHolder) playingHolder).progressBar.setVisibility(View.GONE);

            }
        }
    }


    /**
     * Gives any audio holder the stopped look: bar at 0, play visible, and pause, download and
     * spinner hidden. Ticks are cancelled only when this holder is playingHolder, so resetting
     * some other reused holder leaves the playing row's bar running.
     */
    private void updateNonPlayingView(RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioTypeLeftViewHolder) {
            if (holder == playingHolder) {
                // The tick would otherwise carry on moving a bar that has just been reset to 0.
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            }
            ((AudioTypeLeftViewHolder) holder).seekBar.setProgress(0);
            ((AudioTypeLeftViewHolder) holder).playButton.setVisibility(View.VISIBLE);
            ((AudioTypeLeftViewHolder) holder).pauseButton.setVisibility(View.GONE);
            ((AudioTypeLeftViewHolder) holder).downloadButton.setVisibility(View.GONE);
            ((AudioTypeLeftViewHolder) holder).progressBar.setVisibility(View.GONE);
        } else if (holder instanceof AudioTypeRightViewHolder) {
            if (holder == playingHolder) {
                uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            }
            ((AudioTypeRightViewHolder) holder).seekBar.setProgress(0);
            ((AudioTypeRightViewHolder) holder).playButton.setVisibility(View.VISIBLE);
            ((AudioTypeRightViewHolder) holder).pauseButton.setVisibility(View.GONE);
            ((AudioTypeRightViewHolder) holder).downloadButton.setVisibility(View.GONE);
            ((AudioTypeRightViewHolder) holder).progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the owner end playback and reset the playing row. It does nothing when no player
     * exists.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    /**
     * Builds a new player for a local file and starts it at once. prepare() is synchronous and
     * runs on the calling thread. A file that can't be set or prepared is not played: the player
     * is released and the row keeps the stopped look.
     */
    private void startMediaPlayer(Uri uri) {
        mediaPlayer = new MediaPlayer();
        // STREAM_MUSIC ties playback to the media volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(mContext, uri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            playingPosition = -1;
            playingHolder = null;
            return;
        }
        // When a clip ends on its own, the player is released and the row reset, so the next tap
        // on any row goes through the start path again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releaseMediaPlayer();
            }
        });
        mediaPlayer.start();
    }

    /**
     * Resets the row first, while playingHolder still points at it, then tears the player down
     * with stop, reset and release, and clears playingPosition. playingHolder itself is not
     * cleared here.
     */
    private void releaseMediaPlayer() {
        if (playingHolder != null) {
            updateNonPlayingView(playingHolder);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingPosition = -1;
    }


    /**
     * Audio row from another sender. It holds the bound message and the local file Uri it plays.
     * Its click and seek-bar callbacks act on the adapter's shared player through the outer
     * fields.
     */
    public class AudioTypeLeftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private TextView mTimestamp;
        private ImageView playButton;
        private ImageView pauseButton;
        private ImageView downloadButton;
        private ProgressBar progressBar;
        private SeekBar seekBar;
        private MessageModel mMessage;
        private Uri mUri;

        AudioTypeLeftViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            playButton = itemView.findViewById(R.id.play);
            pauseButton = itemView.findViewById(R.id.pause);
            downloadButton = itemView.findViewById(R.id.download);
            progressBar = itemView.findViewById(R.id.progress);
            seekBar = itemView.findViewById(R.id.seek);

            playButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            seekBar.setOnSeekBarChangeListener(this);
        }

        /**
         * The local path comes from getOutputFile applied to the message's audio name. Parent
         * folders are made first so a download has somewhere to write. A file already on disk is
         * used directly. Otherwise a download starts, and this repeats on each bind until the file
         * exists.
         */
        private void bindAudioType(MessageModel message, CharSequence timestamp) {
            mTimestamp.setText(timestamp);

            mMessage = message;

            File localFile = getOutputFile(message.getAudio().getName());
            localFile.getParentFile().mkdirs();
            if (fileExists(localFile)) {
                mUri = Uri.parse(localFile.getPath());
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            } else {
                dowloadAudio();
            }
        }

        @Override
        public void onClick(View v) {
            // The download button retries the fetch, while play and pause share the other branch.
            // Tapping the playing row toggles between pause and start. Tapping any other row
            // releases the old player and resets the old holder's look, records this row and
            // holder, and starts a new player. updatePlayingView then shows the result.
            if (v.getId() == R.id.download) {
                dowloadAudio();
            } else {
                if (getAdapterPosition() == playingPosition) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                } else {
                    playingPosition = getAdapterPosition();
                    if (mediaPlayer != null) {
                        if (playingHolder != null) {
                            updateNonPlayingView(playingHolder);
                        }
                        mediaPlayer.release();
                    }
                    // playingHolder must point here before startMediaPlayer runs, since that
                    // method's failure path clears it together with playingPosition.
                    playingHolder = this;
                    startMediaPlayer(mUri);
                }
                updatePlayingView();
            }
        }

        /**
         * Fetches conversations / conversationId / audio name from Storage into the same file
         * getOutputFile gives bindAudioType, so later binds find it on disk and skip the download.
         * The spinner shows while the fetch runs. Success brings back the play button, and failure
         * shows the download button so the user can retry.
         */
        private void dowloadAudio() {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            StorageReference audioRef = storageRef.child("conversations").child(mMessage.getConversationId()).child(mMessage.getAudio().getName());

            final File localFile = getOutputFile(mMessage.getAudio().getName());
            // A reused holder shows another message by the time a late answer comes: the file
            // still lands on disk, but this row is left alone.
            final MessageModel message = mMessage;

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            audioRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    if (mMessage != message) {
                        return;
                    }
                    // Storing the Uri here lets a play tap on this row use the new file without
                    // waiting for a rebind.
                    mUri = Uri.parse(localFile.getPath());
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    if (mMessage != message) {
                        return;
                    }
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The tick's own setProgress calls land here too, with fromUser false. The check stops
            // those from seeking the player to its own position, and stops drags on a row that is
            // not playing from moving someone else's clip. Progress is in milliseconds, the unit
            // seekTo takes.
            if (playingPosition == getAdapterPosition() && fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The same as the left audio row, plus a delivery status icon. Its play, download and seek
     * logic is a copy of the left holder's, so a change made in one belongs in the other as well.
     */
    public class AudioTypeRightViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        private TextView mTimestamp;
        private ImageView mStatus;
        private ImageView playButton;
        private ImageView pauseButton;
        private ImageView downloadButton;
        private ProgressBar progressBar;
        private SeekBar seekBar;
        private MessageModel mMessage;
        private Uri mUri;

        AudioTypeRightViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            mStatus = itemView.findViewById(R.id.status);
            playButton = itemView.findViewById(R.id.play);
            pauseButton = itemView.findViewById(R.id.pause);
            downloadButton = itemView.findViewById(R.id.download);
            progressBar = itemView.findViewById(R.id.progress);
            seekBar = itemView.findViewById(R.id.seek);

            playButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            seekBar.setOnSeekBarChangeListener(this);
        }

        /**
         * The audio part runs first and may start a download; the status icon is drawn after it.
         */
        private void bindAudioType(MessageModel message, CharSequence timestamp) {
            mTimestamp.setText(timestamp);
            mMessage = message;

            File localFile = getOutputFile(message.getAudio().getName());
            localFile.getParentFile().mkdirs();
            if (fileExists(localFile)) {
                mUri = Uri.parse(localFile.getPath());
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            } else {
                dowloadAudio();
            }


            // Status 1 shows a single check, 2 a double check, and 3 a double check in a different
            // tint. Any other value leaves whatever icon the holder held from its last bind. A
            // null timestamp blanks the time and shows a clock icon in place of a status.
            if (message.getTimestamp() != null) {
                switch ((int) message.getStatus()) {
                    case 1:
                        mStatus.setImageResource(R.drawable.ic_check_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 2:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 3:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#5AB4F2"));
                        break;
                }
            } else {
                mTimestamp.setText("");
                mStatus.setImageResource(R.drawable.ic_clock_outline_white_18dp);
                mStatus.setColorFilter(Color.parseColor("#4A000000"));
            }

        }


        @Override
        public void onClick(View v) {
            // Same branches as the left holder: the download button retries the fetch, and play or
            // pause goes through the shared player.
            if (v.getId() == R.id.download) {
                dowloadAudio();
            } else {
                if (getAdapterPosition() == playingPosition) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                } else {
                    playingPosition = getAdapterPosition();
                    if (mediaPlayer != null) {
                        if (playingHolder != null) {
                            updateNonPlayingView(playingHolder);
                        }
                        mediaPlayer.release();
                    }
                    // Must come before startMediaPlayer, whose failure path clears playingHolder.
                    playingHolder = this;
                    startMediaPlayer(mUri);
                }
                updatePlayingView();
            }
        }

        /**
         * Same Storage path and local file as the left holder, so either row type finds a clip the
         * other downloaded.
         */
        private void dowloadAudio() {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            StorageReference audioRef = storageRef.child("conversations").child(mMessage.getConversationId()).child(mMessage.getAudio().getName());

            final File localFile = getOutputFile(mMessage.getAudio().getName());
            // A reused holder shows another message by the time a late answer comes: the file
            // still lands on disk, but this row is left alone.
            final MessageModel message = mMessage;

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            audioRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    if (mMessage != message) {
                        return;
                    }
                    mUri = Uri.parse(localFile.getPath());
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    if (mMessage != message) {
                        return;
                    }
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags on the playing row move the player. Ticks from the handler arrive
            // with fromUser false and are ignored.
            if (playingPosition == getAdapterPosition() && fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Static image row. The context is passed in because a static holder cannot reach mContext.
     */
    public static class ImageTypeLeftViewHolder extends RecyclerView.ViewHolder {
        private TextView mTimestamp;
        private ImageView mImage;
        private ProgressBar mProgress;

        ImageTypeLeftViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            mImage = itemView.findViewById(R.id.image);
            mProgress = itemView.findViewById(R.id.progress);
        }

        private void bindImageType(MessageModel message, CharSequence timestamp, Context context) {
            mTimestamp.setText(timestamp);
            // Both listener callbacks only hide the spinner and return false. Returning false lets
            // Glide go on to set the image, or run its own failure handling, on mImage.
            Glide.with(context)
                    .load(message.getImage().getUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mImage);
        }

    }

    /**
     * Image row sent by the signed-in user, with the same Glide load as the left row plus a status
     * icon.
     */
    public static class ImageTypeRightViewHolder extends RecyclerView.ViewHolder {
        private TextView mTimestamp;
        private ImageView mStatus;
        private ImageView mImage;
        private ProgressBar mProgress;

        ImageTypeRightViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            mImage = itemView.findViewById(R.id.image);
            mStatus = itemView.findViewById(R.id.status);
            mProgress = itemView.findViewById(R.id.progress);

        }

        private void bindImageType(MessageModel message, CharSequence timestamp, Context context) {

            mTimestamp.setText(timestamp);

            Glide.with(context)
                    .load(message.getImage().getUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mImage);

            // The same status mapping as the other right-hand rows: 1 single check, 2 double
            // check, 3 double check in a different tint, and a clock icon with blank time when the
            // timestamp is null.
            if (message.getTimestamp() != null) {
                switch ((int) message.getStatus()) {
                    case 1:
                        mStatus.setImageResource(R.drawable.ic_check_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 2:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 3:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#5AB4F2"));
                        break;
                }
            } else {
                mTimestamp.setText("");
                mStatus.setImageResource(R.drawable.ic_clock_outline_white_18dp);
                mStatus.setColorFilter(Color.parseColor("#4A000000"));
            }
        }

    }

    public static class TextTypeLeftViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;
        private TextView mTimestamp;

        TextTypeLeftViewHolder(@NonNull View itemView) {
            super(itemView);

            mText = itemView.findViewById(R.id.text);
            mTimestamp = itemView.findViewById(R.id.timestamp);
        }

        /**
         * Sets only text and time, so every value shown is replaced on each bind.
         */
        void bindTextType(MessageModel message, CharSequence timestamp) {

            mText.setText(message.getText());
            mTimestamp.setText(timestamp);


        }
    }

    public static class TextTypeRightViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;
        private TextView mTimestamp;
        private ImageView mStatus;

        TextTypeRightViewHolder(@NonNull View itemView) {
            super(itemView);

            mText = itemView.findViewById(R.id.text);
            mTimestamp = itemView.findViewById(R.id.timestamp);
            mStatus = itemView.findViewById(R.id.status);

        }


        /**
         * The right-hand text row adds the status icon, driven by the same status codes as the
         * other right-hand rows.
         */
        void bindTextType(MessageModel message, CharSequence timestamp) {
            mText.setText(message.getText());
            mTimestamp.setText(timestamp);
            if (message.getTimestamp() != null) {
                switch ((int) message.getStatus()) {
                    case 1:
                        mStatus.setImageResource(R.drawable.ic_check_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 2:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 3:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#5AB4F2"));
                        break;
                }
            } else {
                mTimestamp.setText("");
                mStatus.setImageResource(R.drawable.ic_clock_outline_white_18dp);
                mStatus.setColorFilter(Color.parseColor("#4A000000"));
            }

        }
    }

    /**
     * Map preview row from another sender. It is also the holder used for the empty_type layout in
     * onCreateViewHolder's default branch.
     */
    public static class LocationTypeLeftViewHolder extends RecyclerView.ViewHolder {

        private TextView mTimestamp;
        private ImageView mLocation;
        private ProgressBar mProgress;

        LocationTypeLeftViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            mLocation = itemView.findViewById(R.id.location);
            mProgress = itemView.findViewById(R.id.progress);
        }

        private void bindLocationType(MessageModel message, CharSequence timestamp, Context context) {
            mTimestamp.setText(timestamp);

            // Static map image URL, centred and marked at the message's latitude and longitude, at
            // zoom 16 and 480 by 360 pixels. For example, latitude 1.5 and longitude 2.5 give
            // center=1.5,2.5 and markers=color:red%7C1.5,2.5, where %7C is the percent-encoded
            // pipe separator.
            String urlGstatic = "http://maps.google.com/maps/api/staticmap?" + "center="+message.getLocation().getLatitude()+","+message.getLocation().getLongitude() + "&zoom=16&size=480x360&markers=color:red%7C" +message.getLocation().getLatitude()+","+message.getLocation().getLongitude()+"&sensor=false&"+
            "key=YOUR_MAPS_API_KEY";

            Glide.with(context)
                    .load(urlGstatic)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mLocation);

            // The listener is replaced on each bind, so it captures this row's message rather than
            // the one the holder showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The geo: URI carries the same point and zoom 16. It is aimed only at the
                    // maps app package, and when no activity resolves it the tap does nothing.
                    Uri gmmIntentUri = Uri.parse("geo:"+message.getLocation().getLatitude()+","+message.getLocation().getLongitude()+ "?z=16");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(mapIntent);
                    }
                }
            });
        }
    }

    public static class LocationTypeRightViewHolder extends RecyclerView.ViewHolder {

        private TextView mTimestamp;
        private ImageView mLocation;
        private ImageView mStatus;
        private ProgressBar mProgress;

        LocationTypeRightViewHolder(@NonNull View itemView) {
            super(itemView);

            mTimestamp = itemView.findViewById(R.id.timestamp);
            mLocation = itemView.findViewById(R.id.location);
            mStatus = itemView.findViewById(R.id.status);
            mProgress = itemView.findViewById(R.id.progress);
        }

        /**
         * Same preview and click-free layout as the left row, plus the status icon.
         */
        private void bindLocationType(MessageModel message, CharSequence timestamp, Context context) {
            mTimestamp.setText(timestamp);

            // Built the same way as in the left row: the same point is used for both center and
            // marker.
            String urlGstatic = "http://maps.google.com/maps/api/staticmap?" + "center="+message.getLocation().getLatitude()+","+message.getLocation().getLongitude() + "&zoom=16&size=480x360&markers=color:red%7C" +message.getLocation().getLatitude()+","+message.getLocation().getLongitude()+"&sensor=false&"+
                    "key=YOUR_MAPS_API_KEY";

            Glide.with(context)
                    .load(urlGstatic)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mLocation);


            // Same status mapping as the text and image rows sent by the signed-in user.
            if (message.getTimestamp() != null) {
                switch ((int) message.getStatus()) {
                    case 1:
                        mStatus.setImageResource(R.drawable.ic_check_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 2:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#4A000000"));
                        break;
                    case 3:
                        mStatus.setImageResource(R.drawable.ic_check_all_white_18dp);
                        mStatus.setColorFilter(Color.parseColor("#5AB4F2"));
                        break;
                }
            } else {
                mTimestamp.setText("");
                mStatus.setImageResource(R.drawable.ic_clock_outline_white_18dp);
                mStatus.setColorFilter(Color.parseColor("#4A000000"));
            }

        }
    }


    private boolean fileExists(File file) {
        return file.exists();
    }


    /**
     * Places a clip under a fixed folder on external storage and keeps it inside that folder.
     * Canonical paths are compared, and a name that resolves outside, such as "../../x.m4a", is
     * cut down to its last part, giving the folder plus x.m4a. Plain names like "a.m4a" pass
     * unchanged.
     */
    private File getOutputFile(String audioNote) {

        File baseDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Sample Rides/Voice Notes/");
        File file = new File(baseDir, audioNote);
        try {
            // The trailing separator keeps a sibling folder sharing the prefix, such as "Voice
            // Notes2", from passing the startsWith test.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                file = new File(baseDir, new File(audioNote).getName());
            }
        } catch (IOException e) {
            // If canonical paths cannot be computed, the last-part form is used as well, so the
            // result still sits directly in the base folder.
            file = new File(baseDir, new File(audioNote).getName());
        }
        return file;
    }

    /**
     * Callback the host passes to the constructor. It receives a message, its view and its adapter
     * position.
     */
    public interface OnMessageSelectedListener {

        void onMessageSelected(MessageModel message, View view, int position);
    }

}
