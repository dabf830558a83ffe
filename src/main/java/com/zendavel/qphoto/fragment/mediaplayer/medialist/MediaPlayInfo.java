package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.mediaplayback.VideoPlaybackUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.talraren.filemanager.util.FileUtils;

/**
 * This class is for fetch media information for current play item.<br>
 * For photo item, it sets the thumbnail url for remote items or a file url for
 * local items. For video item, it chooses the video quality based on the
 * preference and the available quality list. <br>
 * This class uses QCL_MediaEntry object as base to provide media information
 * for media player . It will fill new data into media entry object for player
 * to use. This class can handle both photo and video items.
 * 
 * @see com.lanmetro.common.library.datastruct.QCL_MediaEntry
 * 
 */
@Deprecated
public class MediaPlayInfo {
    private QCL_MediaEntry mPlayEntry;
    private int mViedoQualtiy = -1;
    private MediaPlayerDefineValue.QphotoMediaType playItemType;
    private long currentPlayTime = 0;
    private boolean isRT = false;
    private boolean pathNeedLocalServerForward = false;
    private Context appContext = null;
    private QCL_Session mCacheSession = null;
    private QCL_Server mCacheServer = null;

    /**
     * Save current play item media info. It will add new data for media entry
     * for later use.
     * 
     * @param mPlayItem
     *            The media item for media player currently play on
     */
    public MediaPlayInfo(QCL_MediaEntry mPlayItem) {
        mPlayEntry = mPlayItem;
        playItemType = MediaPlaybackUtils.geQphotoSupportedType(mPlayEntry);
    }

    public void prepareMediaInfo(Context context, QCL_Session session, QCL_Server server) {
        // Preparation runs again only when the session or server is a different object from the
        // cached one (reference comparison, not equals). A second call with the same pair keeps
        // the earlier URL and quality. While either cached value is null, every call prepares
        // again.
        if(mCacheSession == null || mCacheServer == null || mCacheSession != session || mCacheServer != server) {
            appContext = context;
            this.mCacheSession = session;
            this.mCacheServer = server;
            switch (playItemType) {
                case PHOTO:
                    if (!mPlayEntry.isLocalFile()) {
                        // Remote photos are shown through their thumbnail URL at the default
                        // thumbnail quality, not the full-size file.
                        mPlayEntry.setPlayUrl(PhotoUrlGenerater.getInstance().getThumbnailUrl(mPlayEntry, PhotoUrlGenerater.ThumbQuality.DEFALT));
                    } else {
                        mPlayEntry.setPlayUrl("file://" + mPlayEntry.getPath());
                    }
                    break;
                case VIDEO:
                    if (!mPlayEntry.isLocalFile()) {
                        if (session != null) {
                            // Called before the quality list and quality-to-URL map are read
                            // below, so those reads see the data generated for this session.
                            VideoPlaybackUtil.generateVideoRTAndStreamingVideoMap(context, session, mPlayEntry);
                            SharedPreferences preferencesFile = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                            String alwaysAskMe = context.getResources().getString(R.string.always_ask_me);
                            // When the user never chose a resolution, the stored value defaults to
                            // "128". It is turned into its display label so it can be compared
                            // with the "always ask me" label.
                            String PrefQualityValue = preferencesFile.getString("video_playback_resolution", "128");
                            String PrefQuality = VideoPlaybackUtil.getPreferenceQaulityStringByValue(context, PrefQualityValue);
                            if (!alwaysAskMe.equals(PrefQuality)) {
                                setVideoQuality(VideoPlaybackUtil.getQualityIndexBaseOnPreference(context, mPlayEntry, PrefQuality));
                            } else {
                                // "Always ask me" starts on the last quality entry, e.g. 3 entries
                                // give index 2.
                                setVideoQuality((mPlayEntry.getQualityList().length - 1));
                            }
                            // The play URL is the map value for the chosen quality, so it matches
                            // what getPlayUrl returns for the same index.
                            mPlayEntry.setPlayUrl(mPlayEntry.getQualityPlayUrlMap().get(mPlayEntry.getQualityList()[mViedoQualtiy]));
                        } else {
                            // Without a session no quality lookup is done. Index 0 is used, and
                            // the raw path becomes the play URL only if none was set.
                            setVideoQuality(0);
                            if (mPlayEntry.getPlayUrl().isEmpty()) {
                                mPlayEntry.setPlayUrl(mPlayEntry.getPath());
                            }
                        }
                    } else {
                        // Local videos only get their duration filled in. Their play URL is left
                        // as it was.
                        mPlayEntry.setDuration(String.valueOf(FileUtils.getLocalVideoDuration(mPlayEntry.getPath())));
                    }
                    // Set only for remote videos whose session SSL string starts with "https".
                    // isVideoNeedLocalServerForward does not read this flag.
                    if (mCacheSession != null && mCacheSession.getSSL().startsWith("https") && !mPlayEntry.isLocalFile()) {
                        pathNeedLocalServerForward = true;
                    }
                    break;
                default:
            }
        }
    }

    /**
     * This method can change current video quality, but only for video item.
     * 
     * @param quality
     *            The new quality to choose
     */
    public void setVideoQuality(int quality) {
        // Needs both a quality list and the context stored by prepareMediaInfo. Otherwise the
        // index becomes 0 and isRT keeps its previous value.
        if (mPlayEntry.getQualityList() != null && appContext != null) {
            if (quality < mPlayEntry.getQualityList().length) {
                mViedoQualtiy = quality;
            } else {// set max resolution when request quality > max resolution
                // Requests past the end are clamped, e.g. 3 qualities and a request for 5 give
                // index 2.
                mViedoQualtiy = mPlayEntry.getQualityList().length - 1;
            }
            // isRT follows the chosen quality, so changing quality can switch between real-time
            // transcoding and a pre-built stream.
            isRT = VideoPlaybackUtil.isRealTimetranscodingQuality(appContext, mPlayEntry.getQualityList()[mViedoQualtiy]);
        } else {
            mViedoQualtiy = 0;
        }
    }

    /**
     * Get current video quality, but only for video item.
     * 
     * @return The quality list index for current quality.<br>
     *         For a local file, it is 0.<br>
     *         If no quality has been chosen yet and there's a quality list,
     *         it is the last index of the quality list.
     */
    public int getVideoQuality() {
        // -1 means no quality has been chosen yet.
        return mPlayEntry.isLocalFile() ? 0 : (mPlayEntry.getQualityList() != null && mViedoQualtiy == -1) ? (mPlayEntry.getQualityList().length - 1) : mViedoQualtiy;
    }

    /**
     * Get the url for media player playback. For photo item, it is the url for
     * play. For video item, it is the url base on current video quality.
     * 
     * @return The play item play url.
     */
    public String getPlayUrl() {
        String url = null;
        switch (playItemType) {
            case VIDEO:
                // Falls back to the entry's stored play URL when no quality was chosen, the file
                // is local, or either quality structure is missing.
                if (mViedoQualtiy != -1 && !mPlayEntry.isLocalFile() && mPlayEntry.getQualityPlayUrlMap() != null && mPlayEntry.getQualityList() != null) {
                    url = mPlayEntry.getQualityPlayUrlMap().get(mPlayEntry.getQualityList()[mViedoQualtiy]);
                } else {
                    url = mPlayEntry.getPlayUrl();
                }
                break;
            case PHOTO:
                url = mPlayEntry.getPlayUrl();
                break;
            default:
        }
        return url;
    }

    /**
     * Get MediaEntry item that saved in this object.
     * 
     * @return this MediaEntry object, but new data is saved in.
     * 
     * @see com.lanmetro.common.library.datastruct.QCL_MediaEntry
     */
    public QCL_MediaEntry getPlayItem() {
        return mPlayEntry;
    }

    /**
     * Get type for this media item. The type defined in enum QphotoMediaType.
     * 
     * @return current play mode.
     * 
     * @see com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.QphotoMediaType
     */
    public MediaPlayerDefineValue.QphotoMediaType getMediaType() {
        return playItemType;
    }

    /**
     * Set playback time.
     * 
     * @param playTime
     *            The seek position time in millisecond.
     */
    public void setPlayTime(long playTime) {
        currentPlayTime = playTime;
    }

    /**
     * Get current play time if there's any.
     * 
     * @return playTime The seek position time in millisecond.
     */
    public long getPlayTime() {
        return currentPlayTime;
    }

    /**
     * Return that current video using realtime transcode quality.
     * 
     * @return isRealtimeTranscode If this video using real time transcode
     *         quality.
     */
    public boolean isVideoRealtimeTranscode() {
        return isRT;
    }

    /**
     * Return whether current video needs local server forward. Local server
     * forward is not used, so this always returns false.
     * 
     * @return false
     */
    public boolean isVideoNeedLocalServerForward() {
        return false;
    }
}
