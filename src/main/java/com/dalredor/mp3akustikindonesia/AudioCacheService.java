package com.dalredor.mp3akustikindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {

	// --- Constantes ---
	
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	// --- Receivers ---
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
				// Only the save this service started is acted on. Broadcasts for other filenames,
				// or arriving after savingFilename was reset, are ignored.
				if (file != null && file.equals(savingFilename)) {
					
					lastSaveTime = System.currentTimeMillis();
					
					// Propagar mensaje DESDE el receiver de Saver
	    			Intent msgIntent = new Intent();
	    			msgIntent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.SAVED");
	    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			msgIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", file);
	    			broadcastManager.sendBroadcast(msgIntent);
	    			
					// Fin del guardado, permitir otro
					savingFilename = "";
					
	    			// Si se pidió cargar otro archivo mientras estaba guardando, iniciarlo ahora
	    			if (queuedFilename != null && queuedFilename.length() > 0) {
	            		// A load queued while a save was running starts only after the save ends,
	            		// so the loader does not read a file that is being written.
	            		loadFile(queuedFilename);
	            		// The queue is cleared after loadFile. loadFile also clears it when the
	            		// name matches, so this reset only matters if loadFile skipped the name as
	            		// already loading.
	            		queuedFilename = "";
	            	}
	            }
			}
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	
	        	String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
	        	if (file != null && file.equals(savingFilename)) {
	        		
	        		// Propagar mensaje DESDE el receiver de Saver
	    			broadcastCancelled(file);
	    			
					// Fin del guardado, permitir otro
					savingFilename = "";
					
	    			// Si se pidió cargar otro archivo mientras estaba guardando, iniciarlo ahora
	    			if (queuedFilename != null && queuedFilename.length() > 0) {
	            		loadFile(queuedFilename);
	            		queuedFilename = "";
	            	}
	            }
	        }
			else if ("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	
	        	String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
				if (file != null && file.equals(savingFilename)) {
	        		
	        		// Propagar mensaje DESDE el receiver de Saver
					broadcastError();
	    			
					// Fin del guardado, permitir otro
					savingFilename = "";
					
	    			// Si se pidió cargar otro archivo mientras estaba guardando, iniciarlo ahora
	    			if (queuedFilename != null && queuedFilename.length() > 0) {
	            		loadFile(queuedFilename);
	            		queuedFilename = "";
	            	}
	            }
	        }
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
				if (file != null && file.length() > 0) {
					
					// MERGE_AND_DELETE marks a load requested by mergeFile rather than loadFile.
					// Its result is folded into the active map instead of replacing it.
					if (intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE", false)) {
						
						// Realizar la fusión del mapa con el actual
						boolean mustBroadcast = false;
						// Merging the current file into itself is skipped. It would merge the map
						// with itself and then delete its own backing file.
						if (file != null && file.length() > 0 && !file.equals(currentFilename)) {
							
							// Buscar el mapa existente para el archivo
							AudioCacheMap map = findMap(file);
							if (map != null) {
								
								if (map != null) {
									map.deleteCallback = mapCallback;
									map.statusCallback = statusCallback;
									// The merge direction is: the loaded map absorbs the current
									// one, then becomes current. Both sets of items survive in the
									// new active map.
									if (map != cacheMap && cacheMap != null)
										map.merge(cacheMap);
									cacheMap = map;
									
									// Guardar el mapa actual en memoria para que se 
									// pueda restaurar si se vuelve a utilizar.
									registerMap(currentFilename, cacheMap);
								}
	
								// Eliminar el mapa anterior
								File oldFile = getFileStreamPath(file);
								String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									// Eliminar el archivo del mapa anterior de forma asíncrona, 
									// sin verificar el resultado.
									new FileDeleteTask(
										new FileDeleteTask.DeleteTaskCallback() {
	
											@Override
											public void onDeleteFinished(boolean success) {
												
											}
										})
										.execute(oldPath);
								}

								// Marking the file not found keeps mergeFile from requesting it
								// again, even if the asynchronous delete fails.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0 && cacheMaps != null)
									cacheMaps.remove(file);
								
								mustBroadcast = true;
							}
						}
						
						if (mustBroadcast) {							
							// Registrar cambios y propagar
							lastChangeTime = System.currentTimeMillis();
			    			broadcastLoaded(file);
						}
					}
					else {
						// Si se realizó petición de 'loadFile()' para el actual, aplicar
						if (file.equals(currentFilename)) {
							// Registrar el nuevo mapa
			                setCurrentFilename(file, true);
			                // Quitar de la cola si era el archivo pendiente
			                if (file.equals(queuedFilename))
			                	queuedFilename = "";
			                
			                // Registrar cambios y propagar
							lastChangeTime = System.currentTimeMillis();
			    			broadcastLoaded(file);
			    			
			    			loadingFilename = "";
			    		}
						// A load of another file ends here too, so that file can be loaded again.
						else if (file.equals(loadingFilename))
							loadingFilename = "";
	            	}
				}
			}
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	
	        	String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
	        	if (file != null && file.equals(loadingFilename)) {
	        		
	        		broadcastCancelled(file);
	        		
	        		loadingFilename = "";
	        	}
			}
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	
	        	String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
	        	// For merge requests a missing file is recorded in preferences so it is skipped
	        	// later. No error is broadcast because the user did not ask for this load
	        	// directly.
	        	if (intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE", false)) {
	        		markNotFound(AudioCacheService.this, file);
	        	}
	        	else {
		        	if (file != null && file.equals(loadingFilename)) {
		
		        		broadcastError();
		        		
		        		loadingFilename = "";
		        	}
	        	}
			}
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	
	        	String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
	        	// A failed merge load is deliberately silent and is not marked not found, so it
	        	// can be retried later.
	        	if (intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE", false)) {
	        		// No hacer nada
	        	}
	        	else {
		        	if (file != null && file.equals(loadingFilename)) {
		
		        		broadcastError();
		        		
		        		loadingFilename = "";
		        	}
	        	}
	        }
		}
	}

	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				
				String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String filePath = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.PATH");

					// Si hay autoplay, dispararlo ahora
					if (intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) 
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) {} 
					}
					
    				// Only downloads this service is tracking change the counter. Others are just
    				// relayed, so the foreground state is not affected by updates it never
    				// counted.
    				if (isPendingDownload(uri)) {

    					if (pendingUrls != null) {
	    					// Remover la entrada
			    			pendingUrls.remove(uri);
			    			// An empty set is replaced by null. Every reader goes through
			    			// isPendingDownload or a null check, and markPending recreates it.
			    			if (pendingUrls.isEmpty())
			    				pendingUrls = null;
    					}

			    		// Propagar mensaje
		    			broadcastDownloaded(uri, filePath);
		    			
	    				// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				// The counter is clamped at zero because several broadcasts for one URI
	    				// can each decrement it. Going negative would keep the next download from
	    				// leaving the foreground at the right time.
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}
    				}
    				else {
				
		    			// Propagar mensaje
		    			broadcastDownloaded(uri, filePath);
    				}
	            }
	        }
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	
	        	String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.KEY");
	        	if (uri != null && uri.length() > 0) {
    				if (isPendingDownload(uri)) {

    					if (pendingUrls != null) {
	    					// Remover la entrada
			    			pendingUrls.remove(uri);
			    			if (pendingUrls.isEmpty())
			    				pendingUrls = null;
    					}
			    		
	    				// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}
    				}
	        	}
	        }
	       	else if ("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	
	        	String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.KEY");
	        	if (uri != null && uri.length() > 0) {
    				if (isPendingDownload(uri)) {

    					if (pendingUrls != null) {
	    					// Remover la entrada
			    			pendingUrls.remove(uri);
			    			if (pendingUrls.isEmpty())
			    				pendingUrls = null;
    					}
			    		
	    				// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}
    				}
	        	}
	        }
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
	 
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			String cacheFilename = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.AUDIO_CACHE_FILENAME");
			// isCurrent means the download belongs to the active cache file. Downloads for another
			// file are handled only if the active map happens to hold the URI.
			boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
			
			if ("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				final String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
				// The short-circuit means cacheMap.contains is evaluated only when isCurrent is
				// false. cacheMap is null after onDestroy.
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {

	    			final String filePath = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH");

	    			// Actualizar el estado del item

	    			cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);

	    			// Rastrear descargas pendientes
	    			markPending(uri);

	    			// Propagar mensaje DESDE el receiver de Downloader
	    			Intent msgIntent = new Intent();
	    			msgIntent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.DOWNLOADING");
	    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			msgIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", uri);
	    			msgIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH", filePath);
	    			broadcastManager.sendBroadcast(msgIntent);
				}
			}
			
			if ("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {

	    			final String filePath = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH");

					// Actualizar los datos del item

	    			cacheMap.setDownloaded(uri, true);
	    			cacheMap.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);

	    			// Si hay autoplay, dispararlo ahora
					if (intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) 
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) {} 
					}

					// Downloads for the current file always take the bookkeeping path, even if
					// their URI was never marked pending, so they always decrement the counter.
					boolean hasPending = isCurrent || isPendingDownload(uri);

					// Para mensaje de transferencia completa se siguen requerimientos extra
					if (hasPending) {
	
	    				if (pendingUrls != null) {
	    					// Remover la entrada
			    			pendingUrls.remove(uri);
			    			if (pendingUrls.isEmpty())
			    				pendingUrls = null;
	    				}
		
			    		// Propagar mensaje
		    			broadcastDownloaded(uri, filePath);
			    			
		    			// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}		    			
					}
    				else {
			    			
						// Propagar mensaje
		    			broadcastDownloaded(uri, filePath);
    				}
				}

				// A download that finished for a different cache file is written into that file
				// through AudioCacheUpdater, since the active map here is not that file's map.
				if (!isCurrent) {
					final String filePath = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH");
					if (cacheFilename != null && cacheFilename.length() > 0 &&
					    uri != null && uri.length() > 0 &&
					    filePath != null && filePath.length() > 0 ) {
						// Lanzar el AudioCacheUpdater
						Intent modFileIntent = new Intent("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class); 
						
						if (intent != null)
				        	modFileIntent.putExtras(intent.getExtras());
						modFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						modFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.KEY", uri);
						modFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.PATH", filePath);

						// startForegroundService is required on API 26 and later for a service
						// started while the app may be in the background. The updater must then
						// call startForeground itself.
						ContextCompat.startForegroundService(AudioCacheService.this, modFileIntent);
					}
				}
			}
			
			// Progress values are cast from long to int for the notification bar, so a file over
			// Integer.MAX_VALUE bytes (about 2 GB) wraps. A total of 0 from a missing extra gives
			// a bar with no range.
			if ("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {

					long downloaded = intent.getLongExtra("com.dalredor.mp3akustikindonesia.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.dalredor.mp3akustikindonesia.extra.TOTAL_BYTES", 0);

					// Obtener el nombre del archivo desde la ruta que se incluye en 'FileDownloader' 
					final String filePath = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH");
					String fileName = (filePath != null) ? filePath : "";
					if (filePath != null) {
						// Only the part after the last separator is shown. For
						// "/data/cache/a1.mp3", pos is 11 and the text is "a1.mp3". A backslash is
						// only tried when no slash exists, and with neither the whole path is
						// shown.
						int pos = filePath.lastIndexOf('/');
						if (pos < 0)
							pos = filePath.lastIndexOf('\\');
						if (pos >= 0)
							fileName = fileName.substring(pos+1);	
					}

					NotificationCompat.Builder builder = getNotificationBuilder()
								.setContentText(fileName)
			    				.setProgress((int) total, (int) downloaded, false);
					Notification notification = builder.build(); 

					// The same notification id as startForeground is reused, so progress updates
					// replace the foreground notification instead of adding a new one.
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
			
			if ("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
					
	    			// Actualizar los datos del item
					cacheMap.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
	    			
					// A cancelled download does not broadcast DOWNLOADED. Listeners learn of it
					// only through the status callback fired by setStatus.
					if (isCurrent || isPendingDownload(uri)) {

						if (pendingUrls != null) {
							// Remover la entrada
							pendingUrls.remove(uri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
		
		    			// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}
					}
				}
	    	}
			
			if ("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {

	    			// Actualizar los datos del item
					cacheMap.setStatus(uri, CacheItem.CacheItemStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.ERROR_MESSAGE");
					// With a message, ERROR carries the text under the FILE extra. Without one,
					// broadcastError sends an empty FILE, so listeners cannot tell which URI
					// failed.
					if (errorMessage != null && errorMessage.length() > 0) {

		    			// Propagar el mensaje de error
		    			Intent msgIntent = new Intent();
		    			msgIntent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.ERROR");
		    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			msgIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILE", errorMessage);
		    			broadcastManager.sendBroadcast(msgIntent);
					}
					else {
						broadcastError();						
					}
					
					if (isCurrent || isPendingDownload(uri)) {
	
	    				if (pendingUrls != null) {
	    					// Remover la entrada
			    			pendingUrls.remove(uri);
			    			if (pendingUrls.isEmpty())
			    				pendingUrls = null;
	    				}
	    				
	    				// Si ya no hay descargas activas, guardar y salir del primer plano
	    				--activeDownloads;
	    				if (activeDownloads <= 0) {
	    					activeDownloads = 0;
	    	    			
	    	    			// Cancelar la notificación
	    	    			saveIfChanged();
	    	    			stopForeground(true);
	    				}
					}
				}
	        }
		}
	}
	
	
	// --- Propiedades ---

	// Variables globales para manejo de el estado

	private String currentFilename = "";
	/**
	 * Null until onCreate sets it to "". equals checks against it are written with the literal or
	 * the argument on the left so a null here is not dereferenced.
	 */
	private String savingFilename;		// no vacío: hay guardado en curso
	private String loadingFilename;		// no vacío: hay carga en curso
	private String queuedFilename = "";
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Null means no tracked downloads. Entries are added on DOWNLOADING or enqueue and removed on
	 * any terminal broadcast.
	 */
	private Set<String> pendingUrls;
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	private CacheCallbacks.StatusCallback listener;
	
	// --- Receivers ---

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;

	// --- Callbacks ---

	private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The map is built at field initialisation, before onCreate, so public getters have a map even
	 * before a file is chosen. onCreate attaches the status callback.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);

	/**
	 * Every item status change stamps lastChangeTime. That is what makes saveIfChanged write the
	 * map later.
	 */
	private StatusCallback statusCallback = new StatusCallback() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) { 
			
			// Registrar el cambio en el servicio
			lastChangeTime = System.currentTimeMillis();
			
			// Propagar mensaje
			Intent intent = new Intent();
			intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalredor.mp3akustikindonesia.extra.STATUS", status.name());
			intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);

			// Llamar al Listener registrado en 'AudioCacheService`
			if (listener != null)
				listener.onStatusChanged(uri, status);
		}
	};

	LocalBroadcastManager broadcastManager;

	// Mapas publicados en memoria estática, indexados por nombre de archivo
	private static Map<String, AudioCacheMap> cacheMaps;

	// --- Métodos auxiliares ---
	
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	private void startForegroundNotification(Notification notification) {
		// Actualizar en el servicio el estado de las descargas
		++activeDownloads;
		// Iniciar el servicio en la notificación y en primer plano
		startForeground(NOTIFICATION_ID, notification);
		
	}
	
	public static void registerMap(String filename, AudioCacheMap map) {
	    // An empty or null filename is never registered. Passing a null map removes the entry
	    // instead of storing null, which ConcurrentHashMap would reject.
	    if (filename != null && filename.length() > 0) {
	        if (cacheMaps == null)
	            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	        if (cacheMaps != null) {
	            if (map != null)
	                cacheMaps.put(filename, map);
	            else
	                cacheMaps.remove(filename);        
	        }
	    }
	}

	public static AudioCacheMap findMap(String filename) {
	    return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}
	
	// Función de ayuda para marcar un guardado con "no encontrado" 
	private static void markNotFound(Context context, final String filename) { 
		// Crear entrada en SharedPreferences 
		if (filename != null && filename.length() > 0) { 
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE); 
			if (preferences != null) { 
				SharedPreferences.Editor editor = preferences.edit(); 
				if (editor != null) { 
					// Flags are keyed by filename with a prefix, so a cache file named "x" is
					// stored as "notfound_x". apply writes asynchronously, and a reader in the
					// same process sees the value at once.
					editor.putBoolean("notfound_" + filename, true); 
					editor.apply(); 
				} 
			} 
		} 
	}

	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {

			// Si ya se está guardando un archivo con el mismo nombre, hay proceso en curso y no es necesario repetir
			if (!filename.equals(savingFilename)) {
				
		    	// Crear un Intent y asignar filename e invocar AudioCacheSaver
				Intent saveFileIntent = new Intent(this, AudioCacheSaver.class);
				
		    	// Asegurarse que el mapa se encuentra registrado y pedir al servicio 'AudioCacheSaver' 
		    	// que guarde el contenido del mapa actual
				AudioCacheService.registerMap(filename, map);
				saveFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);

				// Set before starting the service so a fast SAVED broadcast finds a matching name.
				savingFilename = filename;
				
				ContextCompat.startForegroundService(this, saveFileIntent);
			}
		}
	}

	private void setCurrentFilename(String filename, boolean doMerge) {
		/* Buscar en los mapas el más acorde
		 * - Si no se encuentra, se crea un mapa nuevo, se registra y se 
		 *   envía una solicitud de carga. El mapa quedará vacío.
		 * - Si se encuentra, el mapa se devuelve y, si se solicitó, se fusiona con el 
		 *   mapa actual, antes de asignarlo como mapa activo. 
		 */
		AudioCacheMap tmpCacheMap = findMap(filename);
		// An unknown file gets a fresh empty map right away, so callers never see the previous
		// file's items. The real content arrives through a LOADED broadcast, which merges into
		// this map.
		if (tmpCacheMap == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);
			cacheMap.statusCallback = statusCallback;
			
			// Almacenar el mapa en memoria para que se pueda restaurar si se vuelve a utilizar.
			registerMap(filename, cacheMap);
			
			loadFile(filename);
		}
		else {
			tmpCacheMap.deleteCallback = mapCallback;
			tmpCacheMap.statusCallback = statusCallback;
			// Without doMerge the previous map is simply replaced. Its items stay only in its
			// registry entry.
			if (doMerge) {
				if (cacheMap != null && tmpCacheMap != cacheMap)
					tmpCacheMap.merge(cacheMap);
			}
			cacheMap = tmpCacheMap;
		}
		// Asignar el nombre de archivo como el archivo actual.
		currentFilename = filename; 
	}
	
	// Función de ayuda para guardar el contenido del caché si hubo cambios. 
	private void saveIfChanged() { 
		// Nothing is saved while currentFilename is empty, because startSaver ignores empty names.
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	// Funciones de ayuda para publicar mensajes 

	void broadcastDownloaded(String uri, String filePath) {

		// Propagar mensaje
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", uri);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		// Propagar ruta del caché específico.
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String uri, String filePath) {

		// Propagar mensaje
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", uri);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {

		// Propagar mensaje
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", key);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(final String filename) {
		// Propagar ruta del caché específico.
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String msg) {

		// Propagar mensaje
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {

		// Propagar error sin archivo específico.
		Intent intent = new Intent();
		intent.setAction("com.dalredor.mp3akustikindonesia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
		// Unsaved changes are detected only by comparing timestamps. A change and a save that land
		// in the same millisecond count as saved, because the test is strict.
		return lastChangeTime > lastSaveTime;
	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveMap(String filename) {
	    startSaver(filename, cacheMap);
	}

	void loadFile(String filename) {
	    // A repeat request for a file already loading is ignored, so at most one load per name is
	    // pending. A different name replaces loadingFilename, and the earlier load's CANCELLED or
	    // ERROR is then ignored. A file being saved is queued, and loaded once the save ends.
	    if (filename != null && filename.equals(savingFilename))
	    	queuedFilename = filename;
	    else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
		    // Crear un Intent y asignar filename e invocar AudioCacheLoader
			Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
	        loadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
	        loadingFilename = filename;
	        startService(loadFileIntent);
	        if (filename.equals(queuedFilename))
	        	queuedFilename = "";
	    }
	}

	private void markPending(String uri) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(uri);
	}

	public String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	// --- Modificación de items del caché ---

	public void setItemSize(String uri, int size) { 
		if (cacheMap != null)
			cacheMap.setSize(uri, size);
	}

	public void setItemPinned(String uri, boolean pinned) { 
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, pinned);
	}

	public void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) 
			cacheMap.setStatus(uri, status);
	}

	public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) 
			cacheMap.setSizeAndStatus(uri, size, status);
	}


	// --- Métodos públicos para operaciones de caché ---

	// Solicita cargar un archivo de caché para fusionarlo con el actual y luego eliminarlo
	public void mergeFile(String filename) {
		// A null filename throws NullPointerException here, unlike the checked methods.
		if (filename.length() > 0) {
			// Omitir archivos marcados como "no encontrado"
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean("notfound_" + filename, false);

			// Files flagged not found are never requested again while the flag stays in
			// preferences.
			if (!notFound && !filename.equals(currentFilename)) {
				Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
				mergeIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME", filename);
				mergeIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.MERGE_AND_DELETE", true);
				startService(mergeIntent);
			}
		}
	}

	public void switchToFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				// Switching to the current file does nothing, so no extra save or reload is
				// triggered.
				if (filename.equals(currentFilename))
					return;
				// With a current file, its map is saved and kept in the registry before switching,
				// so it can be restored without reading the file again.
				if (currentFilename != null && currentFilename.length() > 0) {
					// Registrar el mapa actual.
					registerMap(currentFilename, cacheMap);

					// Guardar el mapa actual.
					saveMap(currentFilename);
				}
				else {
					// Sin archivo actual: fusionar el mapa actual con el nuevo
					setCurrentFilename(filename, true);
					return;
				}
			}
			setCurrentFilename(filename, false);
		}
	}


	public boolean hasItem(String uri) {
		if (cacheMap != null)
			return cacheMap.contains(uri);
		return false;
	}

	public boolean isDownloaded(String uri) { 
		if (cacheMap != null)
			return cacheMap.isDownloaded(uri); 
		return false;
	}

	public String getFilePath(String uri) { 
		if (cacheMap != null)
			return cacheMap.getPath(uri); 
		return "";
	}

	public String getTempPath(String uri) { 
		if (cacheMap != null)
			return cacheMap.getTempPath(uri);
		return "";
	}

	public CacheItem getCacheItem(String uri) { 
		if (cacheMap != null)
			return cacheMap.getItem(uri);
		return CacheItem.empty();
	}

	public boolean downloadFile(String uri) {
		return enqueueDownload(uri, false, false, null); 
	}

	public boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		
		// Ignorar solicitudes para descargar una URI con descarga en curso.
		if (isPendingDownload(uri))
			return true;

		// Crear notificación de descarga en curso.
		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {

				if (!overwrite) {
					// Si existe el item y también existe físicamente el archivo, no realizar descarga.
					if (cacheMap.isDownloaded(uri)) {
						final String filePath = cacheMap.getPath(uri);
	
						// The item flag alone is not trusted. The file must exist on disk,
						// otherwise the download runs again.
						if (new File(filePath).exists()) {
							// Ya existe en el caché, enviar mensaje
							cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
							broadcastAlreadyInCache(uri, filePath);
							return true;
						}
					}
				}
	
				// Without a network nothing is queued and the item status is left unchanged.
				if (NetworkChecker.isConnected()) {
					// Registrar descarga en item (con estado QUEUED).
					cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
		
					// Asegurar existencia del directorio de caché.
					final File cacheDir = new File(cacheMap.getDirectory());
					cacheDir.mkdirs();
		
					// Asignar la ruta de destino del item
					final String tempPath = cacheMap.generatePath(uri);
					// The path is set before the intent is built, because the intent reads it back
					// from the map.
					cacheMap.setPath(uri, tempPath);
		
					// Crear Intent con extras y enviar a FileDownloader
					Intent downloadFileIntent = new Intent(this, FileDownloader.class);
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", uri);
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.TO_PATH", cacheMap.getPath(uri));
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.ACCEPT_HEADER", "audio/*");
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY", autoplay);
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) 
						downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY_INTENT", autoplayIntent);
					// OVERWRITE is always sent as false here. The overwrite argument only decides
					// whether the existing-file check above is skipped.
					downloadFileIntent.putExtra("com.dalredor.mp3akustikindonesia.extra.OVERWRITE", false);
					// Indicar tipos no aceptados
					final ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					downloadFileIntent.putStringArrayListExtra("com.dalredor.mp3akustikindonesia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					startService(downloadFileIntent);

					// Only a queued download counts as active and puts the service in the
					// foreground, until its DOWNLOADED, CANCELLED or ERROR decrements the counter.
					startForegroundNotification(notification);

					// The URI is marked pending after startService, so a DOWNLOADING broadcast
					// that arrives first adds it through markPending in the receiver too. The set
					// ignores the duplicate.
					markPending(uri);
					
					return true;
				}
			}
		}

		// False means no download was started: there is no map, the URI is empty, or there is no
		// network. The foreground counter is left as it was.
		return false;
	}

	boolean isPendingDownload(String uri) {
		return pendingUrls != null && uri != null && pendingUrls.contains(uri);
	}

	public void cancelDownload(final String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.CacheItemStatus status = cacheMap.getStatus(uri);
				// Only queued or running downloads are cancelled. In other states the call does
				// nothing, and the downloader is never contacted.
				if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
					// Crear Intent con extras y enviar la cancelación a FileDownloader
					Intent cancelAction = new Intent("com.dalredor.mp3akustikindonesia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class); 
					cancelAction.putExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI", uri);
					cancelAction.putExtra("com.dalredor.mp3akustikindonesia.extra.TIMESTAMP", System.currentTimeMillis());
					cancelAction.putExtra("com.dalredor.mp3akustikindonesia.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(cancelAction);
				}
			}
		}
	}

	public boolean deleteCachedFile(final String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				// Deletion is refused with no network, although it touches only local files.
				// Callers get false in that case.
				if (NetworkChecker.isConnected()) {
					if (cacheMap.isDownloaded(uri)) {
						// Verificar si existe el archivo con la descarga
						final String filePath = cacheMap.getPath(uri);
						if (filePath != null && filePath.length() > 0) {
							// Verificar si existe físicamente el archivo
							if (new File(filePath).exists()) {
				    			final AudioCacheMap map = cacheMap;
				    			// Eliminar de forma asíncrona el archivo
				    			new FileDeleteTask(
					    				new FileDeleteTask.DeleteTaskCallback() {
											@Override
											public void onDeleteFinished(boolean success) {
				    			    			// The callback runs after the asynchronous delete,
				    			    			// on the thread FileDeleteTask uses for completion,
				    			    			// possibly after onDestroy, so it marks the map the
				    			    			// delete was asked of.
				    			    			if (success) {
													map.setDownloaded(uri, false);
													map.setStatus(uri, CacheItem.CacheItemStatus.READY);
				    			    			
													// Propagar mensaje
													broadcastDeleted(uri, filePath);
				    			    			}
				    			    			else {
				    			    				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
				    			    			}
											}
	 					    			})
	                				.execute(filePath);
        					}
				    		else {
				    			// A missing file only resets the flags and returns true. No
				    			// DELETED broadcast is sent.
				    			cacheMap.setDownloaded(uri, false);
				    			cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
				    		}
    					}
				    		
						return true;
    				}
				}
			}
		}

		return false;
	}


	// --- Service overrides ---

	@Override
	public IBinder onBind(Intent intent) {
		// Return the communication channel to the service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Asignar manejador local de transmisiones
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later. Older versions use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    CharSequence name = getString(R.string.audio_manager_notification_channel);
		    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
		    // Low importance and secret lock-screen visibility keep the progress notification
		    // quiet and hidden on the lock screen.
		    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    channel.setShowBadge(false);
		    channel.enableLights(false);
		    channel.enableVibration(false);
		    notificationManager.createNotificationChannel(channel);
		}
		
		// Asegurarse que existe el mapa
	    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) 
	    	cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);

	    cacheMap.statusCallback = statusCallback;

		// Crear instancias de Downloader y registrar
	    if (downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.dalredor.mp3akustikindonesia.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	
		    downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
	    }

	    if (saverReceiver == null) {
		    // Crear .AudioCacheSaver y registrar
		    IntentFilter saverFilter = new IntentFilter("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.SAVED");
		    saverFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.CANCELLED");
		    saverFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheSaver.broadcast.ERROR");
		    saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	broadcastManager.registerReceiver(saverReceiver, saverFilter);
	        	// Reset along with registration so no stale save name blocks startSaver.
	        	savingFilename = "";
	        }
	    }

	    if (loaderReceiver == null) {
		    // Crear .AudioCacheLoader y registrar
		    IntentFilter loaderFilter = new IntentFilter("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.LOADED");
		    loaderFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    loaderFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.CANCELLED");
		    loaderFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheLoader.broadcast.ERROR");
		    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
	        	loadingFilename = "";
	        }
	    }

	    if (updaterReceiver == null) {
	     	// Crear .AudioCacheUpdater y registrar
		    IntentFilter updaterFilter = new IntentFilter("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.SAVED");
		    updaterFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.CANCELLED");
		    updaterFilter.addAction("com.dalredor.mp3akustikindonesia.AudioCacheUpdater.broadcast.ERROR");
		    updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null) {
	        	broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	        }
	    }
	}

	@Override
	public void onDestroy() {
		// Cancelar los receivers
	    
	    if (downloaderReceiver != null) {
	    	broadcastManager.unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
	    }

	    if (saverReceiver != null) {
	    	broadcastManager.unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	savingFilename = "";
	    }
	    
	    if (loaderReceiver != null) {
	    	broadcastManager.unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	loadingFilename = "";
	    }

	    if (updaterReceiver != null) {
	    	broadcastManager.unregisterReceiver(updaterReceiver);
	    	updaterReceiver = null;
	    }
	    
	    // Al finalizar el servicio, guardar si hubo cambios

	    saveIfChanged();
	    
	    if (cacheMap != null) {
	        cacheMap.statusCallback = null;
	        cacheMap.deleteCallback = null;
	    }
	    // Maps used earlier, still in the static registry, let go of this service too.
	    if (cacheMaps != null) {
	        for (AudioCacheMap map : cacheMaps.values()) {
	            if (map.statusCallback == statusCallback) {
	                map.statusCallback = null;
	                map.deleteCallback = null;
	            }
	        }
	    }
	    
	    // Dropping the map after clearing its callbacks stops a map still held in the static
	    // registry from calling into this destroyed service.
	    cacheMap = null;
	    
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// A null intent or missing action throws here. With START_NOT_STICKY the system does not
    	// restart the service with a null intent.
    	String action = intent.getAction();
    	if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.START")) {
    		// Sin acción adicional
    	}
    	else if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.SAVE_CACHE")) {
    		String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
    		// An empty FILENAME falls back to the current file. If both are empty, saveMap and
    		// loadFile do nothing.
    		if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
    			file = currentFilename;
    		// ONLY_IF_CHANGED makes the save conditional. Without it the map is saved even when
    		// nothing changed.
    		if (!intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
    			saveMap(file);
    	}
    	else if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.LOAD_CACHE")) {
    		String file = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FILENAME");
    		if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
    			file = currentFilename;
    		loadFile(file);
    	}
    	else if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.SET_ITEM")) {
    		// Sin acción adicional
    	}
    	else if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.DOWNLOAD")) {
    		String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY", false);
    		PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.mp3akustikindonesia.extra.AUTOPLAY_INTENT");
    		enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
    	}
    	else if (action.equals("com.dalredor.mp3akustikindonesia.AudioCache.action.DELETE")) {
    		String uri = intent.getStringExtra("com.dalredor.mp3akustikindonesia.extra.FROM_URI");
    		deleteCachedFile(uri);
    	}
    	
    	// En este caso, el servicio no se reiniciará si el sistema lo elimina.
       		
        return START_NOT_STICKY;
    }

}
