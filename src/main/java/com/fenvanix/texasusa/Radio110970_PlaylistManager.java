/*
 * Runs playlist work on the service's worker thread: onHandleIntent handles each queued intent by
 * its action string and loads a playlist file, expands the current playlist from string-array
 * resources, or saves it. setStatus records progress in the volatile status field and also in
 * private shared preferences, so the static readStatus helpers can query it from any context.
 * Results go out as local broadcasts whose action names, like the handled actions, are built from
 * getActionPrefix. The static currentPlaylist carries the playlist from one step to the next: a
 * successful load or expand stores into it, and expand and save read from it. A cancel intent is
 * acted on in onStartCommand by setting the cancelled flag and marking any running loader or
 * expander.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110970_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_TAG = "com.fenvanix.texasusa.Radio110970.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy, hence volatile;
     * each load or save replaces loader with a new PlaylistLoader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

    public Radio110970_PlaylistManager()
	{
        super("Radio110970_PlaylistManager");
    }
    
    /**
     * Every handled action and every broadcast action is this prefix plus a suffix; for example,
     * load becomes the prefix followed by action.LOAD.
     */
    public static String getActionPrefix()
 {
 	return "com.fenvanix.texasusa.Radio110970.PlaylistManager.";
 }

    static Intent createLoadIntent(final Context context,
            final String playlistFilename)
	{
        final String loadAction = getActionPrefix() + ACTION_LOAD;
        final Intent intent = new Intent(loadAction, null, context,
                Radio110970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent sent
        // without this extra gets DEFAULT_MAX_AGE instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and is young enough; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed,
     * status is left as the caller's LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds)
	{
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null)
		{
			try
			{
                // The clock is read before loading, so the age is measured from the moment the
                // load began.
                final long nowMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
		            final long ageMillis = nowMillis - loader.timestamp;
			    	// Example with the one-day default: a timestamp 2 hours old gives 7,200,000 ms
			    	// and is accepted; 25 hours old gives 90,000,000 ms, above 86,400,000, so
			    	// STALE. A future timestamp gives a negative age and is also STALE, unless
			    	// maxAge is 0 or less, which accepts any age.
			    	if (maxAgeMilliseconds <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliseconds))
					{
				        playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
            			// AudioService hears of the playlist here, before onHandleIntent stores it
            			// in currentPlaylist and broadcasts PLAYLIST_LOADED.
            			AudioService.onPlaylistLoaded(playlist);
                    }
			        else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}			
			}
	        catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    static Playlist getCurrentPlaylist()
	{
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
	{
    	currentPlaylist = playlist;
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the path. A null
     * playlist, a null or empty path, or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying the path.
     */
    private void savePlaylist(Playlist playlist, String path)
	{
    	if (playlist != null && path != null && !"".equals(path))
		{
            setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
	            final Intent intent = new Intent();
    			intent.setAction(getActionPrefix() +
                        ACTION_BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, path);
	    		broadcastManager.sendBroadcast(intent);
	    		return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right afterwards
     * sees the new value; the field copy feeds broadcasts and onDestroy.
     */
    private void setStatus(final PlaylistStatus newStatus)
	{
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (preferences != null)
		{
	        final SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
			{
	        	editor.putString(PREF_STATUS, newStatus.name());
	        	editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN until some status has been stored. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
		{
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    /**
     * This helper and the two below read the persisted status, so they reflect the last setStatus
     * call even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
	{
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context)
	{
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Receivers tell the kind of failure from EXTRA_STATUS, so every caller sets the status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
	{
        final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    @Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager; onHandleIntent only runs after onCreate, so
		// it is ready by then.
		broadcastManager = LocalBroadcastManager.getInstance(this); 	
	}
    
    @Override
	public void onDestroy()
	{
        // The loader is not marked while status is SAVING, because during a save it holds the
        // PlaylistLoader doing the write; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
		{
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander != null && (expander.isRunning() ||
                expander.isPending()))
		{
			expander.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(final Intent intent)
	{
        if (intent != null)
		{
        	final String action = intent.getAction();
        	if (("" + getActionPrefix() + ACTION_LOAD).equals(action))
			{
				// Stored before any check, so isLoadingOrExpanding reports the load as soon as the
				// intent is handled.
				setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day; createLoadIntent always sends 0.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A playlist that loadPlaylist did return is still dropped if a cancel arrived
					// meanwhile, through the flag or the loader's or expander's own state, and the
					// load ends as CANCELLED_LOADING.
					if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								final Intent broadcast = new Intent();
				    			broadcast.setAction(getActionPrefix() +
                                        ACTION_BROADCAST_PLAYLIST_LOADED);
				    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
				    			broadcast.putExtra(EXTRA_FILENAME,
                                        filename);
				    			broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
				    			broadcastManager.sendBroadcast(broadcast);
							}
						} else
						{
							// With no cancel, EXTRA_STATUS tells why nothing was loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
							// failure.
							final Intent broadcast = new Intent();
			    			broadcast.setAction(getActionPrefix() +
                                    ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			broadcast.putExtra(EXTRA_STATUS,
                                    status.name());
			    			broadcast.putExtra(EXTRA_FILENAME,
                                    filename);
			    			broadcastManager.sendBroadcast(broadcast);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
				} 
    		} else if (("" + getActionPrefix() + 
                    ACTION_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever was last stored in currentPlaylist; with none,
				// status becomes ERROR_EXPANDING and the error broadcast carries neither filename
				// nor id.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null)
				{
	            	final String playlistId = loadedPlaylist.id;
	            	// Each of the four array ids defaults to 0 when absent, and getStringArray
	            	// throws Resources.NotFoundException for an id that names no resource.
	            	final int filesResourceId = intent.getIntExtra(
	            			EXTRA_FILES_RES_ID, 0);
	            	final int titlesResourceId = intent.getIntExtra(
	            			EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResourceId = intent.getIntExtra(
	            			EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResourceId = intent.getIntExtra(
	            			EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// Only an empty filename turns the save flag off; with a null filename the
	            	// flag is still read, and savePlaylist then rejects the null path with
	            	// ERROR_SAVING.
	            	if (!"".equals(filename))
					{
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
		            }
					final Playlist expandedPlaylist;
		        	if (cancelled)
					{
				        expandedPlaylist = null;
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, loadedPlaylist.id);
				        return;
					} else
					{
						if (loadedPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand and build run; it starts with the loaded playlist's
								// id and title, and author, description and category are copied in
								// below.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null)
								{
									final String[] filenames = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					                expander.title = loadedPlaylist.title;
					                expander.author = loadedPlaylist.author;
					                expander.description = loadedPlaylist.description;
					                expander.category = loadedPlaylist.category;
					                
									expandedPlaylist = expander.expand(filenames, titles, 
	            							descriptions, trackTypes).build();
								} else
								{
									expandedPlaylist = null;
								}
							} else
							{
								expandedPlaylist = null;
							}
						} else
						{
							expandedPlaylist = null;
						}
					}
		        	// A cancel during expand or build is detected only afterwards. The built
		        	// result is then dropped and EXPANDED is never set.
		        	if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
						return;
					}
	            	if (expandedPlaylist != null)
					{
						// AudioService is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent, then the optional save moves status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	        			if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
			    			broadcast.setAction(getActionPrefix() +
                                    ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
		        			savePlaylist(expandedPlaylist, filename);
		        		}
	            	} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		    	} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (("" + getActionPrefix() +
                    ACTION_SAVE).equals(action))
			{
				// The save works on currentPlaylist, so a save before any successful load or
				// expand ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (("" + getActionPrefix() +
                    ACTION_CANCEL).equals(action))
			{
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs as each intent arrives, before super passes it to the worker queue, so a cancel reaches
     * a running load or expand at once instead of waiting its turn behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
	{
    	if (intent != null)
		{
        	final String action = intent.getAction();
        	if (("" + getActionPrefix() +
                    ACTION_CANCEL).equals(action))
			{
                cancelled = true;
            	if (loader != null)
				{
                    // A load is cancelled by setting the loader's state directly, while the
                    // expander has its own cancel method.
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null)
				{
                	expander.cancel();
            	}
            	stopSelf();
        	}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

}
