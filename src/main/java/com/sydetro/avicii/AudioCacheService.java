package com.sydetro.avicii;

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

/**
 * Service Audio Cache - gestione cache audio
 */
public class AudioCacheService extends Service implements CacheServiceHandle {
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * This counts downloads started through download(). The receivers clamp it at zero, and at
     * zero the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both times are System.currentTimeMillis() values. The map counts as dirty while
     * lastChangeTime is greater than lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** When the save in flight started. */
    private long savingStartTime;
    /**
     * This is empty, or null before onCreate, while no save is in flight.
     */
    private String savingFileName;
    /**
     * This is empty, or null before onCreate, while no load is in flight.
     */
    private String loadingFileName;
    private String nextFileName = "";
    /**
     * An empty string means no cache file is selected.
     */
    private String currentFileName = "";
    // Mappe cache - una per file
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * AudioCacheMap invokes this with the outcome of a file deletion it performs. Maps taken back
     * from cacheMaps get it reattached.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean okay) {
            if (okay) {
                // Messaggio di cancellazione
                broadcastDeleted(key, path);
            } else {
                // Errore di cancellazione
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order. mapCallback is already set here, but
     * itemCallback is declared further down and is still null. That is why the item listener is
     * attached in onCreate and not here.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(mapCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // Oggetto binder per il Service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Inizializza il broadcast manager ed altre cose
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityUtils and AudioCacheMap have no Context of their own
        ConnectivityUtils.setContext(this);

        // Notification manager (servizio di notifiche di sistema)
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0. The id "audio_cache" must match the one
        // buildNotification passes to the builder. IMPORTANCE_LOW shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Canale e categoria di notifiche nelle Impostazioni dell'app di sistema
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Inizializza la mappa cache
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Nessuna mappa esistente: crea una mappa cache
            currentMap = new AudioCacheMap(mapCallback);
        }
        // Imposta il callback di stato per i cambiamenti degli elementi
        currentMap.listener = itemCallback;

        // Crea il ricevitore dei messaggi di download
        if (downloaderReceiver == null) {
            // Ricevitore download
            IntentFilter filter = new IntentFilter("com.sydetro.avicii.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sydetro.avicii.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sydetro.avicii.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sydetro.avicii.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sydetro.avicii.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Crea il ricevitore dei messaggi di salvataggio dei file
        if (saverReceiver == null) {
            // Ricevitore di salvataggio file
            IntentFilter filter = new IntentFilter("com.sydetro.avicii.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sydetro.avicii.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sydetro.avicii.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty string marks that no save is in flight. startSaver compares requested
                // names against it.
                savingFileName = "";
            }
        }

        // Crea il ricevitore di caricamento della cache audio
        if (loaderReceiver == null) {
            // Ricevitore di caricamento della cache audio
            IntentFilter filter = new IntentFilter("com.sydetro.avicii.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sydetro.avicii.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sydetro.avicii.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sydetro.avicii.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty string marks that no load is in flight. loadFile compares requested
                // names against it.
                loadingFileName = "";
            }
        }

        // Crea il ricevitore di messaggi AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sydetro.avicii.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sydetro.avicii.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sydetro.avicii.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because it is compared without a null check.
        String action = intent.getAction();

        if (action.equals("com.sydetro.avicii.AudioCache.action.SAVE_CACHE")) {
            // Salvataggio mappa del file della cache
            String fileName = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
            // If there is neither a FILENAME extra nor a current file, startSaver ignores the
            // empty name.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null &&currentFileName.length() > 0) {
                    // Usa il nome del file favorito corrente
                    fileName = currentFileName;
                }
            }
            // Salva il file; se doSaveOnChange è vero, salva solo se la mappa della cache è cambiata
            boolean doSaveOnChange = intent.getBooleanExtra("com.sydetro.avicii.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a state change is newer than the
            // last acknowledged save.
            if (!doSaveOnChange || hasUnsavedChanges()) {
                saveFile(fileName);
            }

        } else if (action.equals("com.sydetro.avicii.AudioCache.action.LOAD_CACHE")) {
            // Caricamento dalla mappa del file della cache. Se non è indicato un nome file viene usato quello corrente
            String fileName = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
            // If there is neither a FILENAME extra nor a current file, loadFile ignores the empty
            // name.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null &&currentFileName.length() > 0) {
                    // Usa il nome del file favorito corrente
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);

        } else if (action.equals("com.sydetro.avicii.AudioCache.action.SET_ITEM")) {
            // Nessuna operazione
        } else if (action.equals("com.sydetro.avicii.AudioCache.action.DOWNLOAD")) {
            // Apri il file se già scaricato, se no avvia il download
            String url = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sydetro.avicii.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sydetro.avicii.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sydetro.avicii.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sydetro.avicii.AudioCache.action.DELETE")) {
            // Rimuovi un file dalla cache
            String url = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
            deleteFile(url);
        } else if (action.equals("com.sydetro.avicii.AudioCache.action.START")) {
            // Nessuna operazione
        }
        // Non riavviare il servizio se terminato dal sistema operativo
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Elimina i ricevitori (broadcast receivers)
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Salva la mappa cache
        saveIfChanged();
        // Cancella i callback
        if (currentMap != null) {
            // The map may outlive this instance inside the static cacheMaps. Its callbacks are
            // cleared so it stops calling into a destroyed service.
            currentMap.listener = null;
            currentMap.deleteCallback = null;
        }
        // currentMap is nulled only after every receiver has been unregistered. The receivers
        // dereference currentMap without a null check.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Restituisce true per ricevere onRebind() ai bind successivi
        return true;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Cambia la mappa corrente con quella memorizzata per il file indicato; se non esiste ne crea una nuova e ne avvia il caricamento
     * @param fileName	Nome del file cui corrisponde la mappa
     * @param mergeCurrent	Se vero, unisce la mappa corrente a quella memorizzata
     */
    private void switchFile(String fileName, boolean mergeCurrent) {
        // Richiede la mappa cache prima di richiedere il file
        AudioCacheMap savedMap = getCacheMap(fileName);
        // With no stored map, a fresh map (holding the current map's items when merging) is stored
        // under the name and a load is requested.
        // When LOADED arrives for the current name, switchFile is called again and takes the
        // stored branch.
        if (savedMap == null) {
            AudioCacheMap previousMap = currentMap;
            // Crea una nuova mappa
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.listener = itemCallback;
            if (mergeCurrent && previousMap != null) {
                // Unisci (copia) la mappa precedente sulla nuova mappa
                currentMap.mergeFrom(previousMap);
            }

            // Memorizza la mappa per il file
            putCacheMap(fileName, currentMap);
            // Carica la mappa dal file
            loadFile(fileName);

        } else {
            // Cache precedentemente salvata; ri-configurare i callback
            savedMap.deleteCallback = mapCallback;
            savedMap.listener = itemCallback;

            // This is skipped when both references are the same object, so a map is not merged
            // into itself.
            if (mergeCurrent && currentMap != null && savedMap != currentMap) {
                // Unisci (copia) la mappa corrente sulla mappa salvata
                savedMap.mergeFrom(currentMap);
            }
            // Imposta la mappa corrente richiesta
            currentMap = savedMap;
        }
        // currentFileName is set in both branches, so it names the map now held in currentMap.
        this.currentFileName = fileName;
    }


    /**
     * Salva la mappa corrente nel file in cache richiesto
     * @param fileName	filename
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentMap);
    }


    /**
     * Carica il file in cache identificato dal parametro fileName recuperandolo dal file system locale
     * @param fileName 	Nome del file da caricare
     */
    final void loadFile(String fileName) {
        // loadingFileName blocks a second load of the same name until a LOADED, CANCELLED,
        // FILE_NOT_FOUND or ERROR broadcast clears it. Null and empty names are ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent srv = new Intent(this, AudioCacheLoader.class);
            srv.putExtra("com.sydetro.avicii.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(srv);

            // Annulla il file successivo se è quello appena richiesto
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }


    /**
     * Memorizza la mappa degli item della cache associata al nome del file 'fileName'; la rimuove se map è null
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // A null or empty name is ignored, for a store and for a removal alike.
        if (fileName == null || fileName.length() <= 0) {
            // Il file deve avere un nome valido
            return;
        }
        // The map is created on the first store. Until then getCacheMap returns null for every
        // name.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps == null) {
                return;
            }
        }

        // Elimina la mappa quando map == null
        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }


    /**
     * Restituisce la versione corrente della mappa degli item della cache con il nome del file 'fileName'
     * @return lista degli elementi della cache
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Null is returned in three cases: a null or empty name, nothing stored yet, or no map
        // under that name.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            // il fileName deve avere un valore valido
            return null;
        }
        return cacheMaps.get(fileName);
    }


    /**
     * Salva la mappa corrente se è cambiata dall'ultimo salvataggio
     */
    private void saveIfChanged() {
        // Salva i file solo se la versione originale della mappa corrente salvata è vecchia
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.currentMap);
        }
    }

    /**
     * Controlla se la mappa è cambiata dopo l'ultimo salvataggio
     */
    private boolean hasUnsavedChanges() {
        // Both values come from System.currentTimeMillis(). Example: a change at 1000 and a save
        // acknowledged at 1500 give false; a further change at 1800 gives true. Equal values count
        // as saved. lastSaveTime is set when SAVED arrives, to the time the save started, so a
        // change made while it ran stays unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Avvia il servizio di salvataggio della mappa cache del file corrente
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // A null map or an empty name does nothing.
        if (fileName == null || fileName.length() <= 0 || map == null) {
            return;
        }
        // A second request for a name already being saved is dropped, not queued. The saver
        // receiver clears savingFileName when that save ends.
        if (fileName.equals(savingFileName)) {
            // Ancora da completare
            return;
        }
        // Avvia il servizio di salvataggio
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // Salva il riferimento della mappa nella cache
        putCacheMap(fileName, map);
        saver.putExtra("com.sydetro.avicii.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        // From Android 8.0 a service started with startForegroundService must call startForeground
        // shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Servizio in Foreground da Android 8.0
            startForegroundService(saver);
        } else {
            // Servizio in Background
            startService(saver);
        }
    }

    /**
     * Segna un file inesistente come "not-found" (non presente) nelle preferenze locali
     * @param ctx			Context servizio
     * @param fileName		Nome del file cache mancante
     */
    private static void markNotFound(Context ctx, String fileName) {
        // Controlla il nome file in ingresso
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // Informazioni delle preferenza file
        SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        // Edita le preferenze
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // Aggiungi la chiave valida alla chiave preferenze
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }


    /**
     * Richiedi il caricamento della mappa cache del file fileName, da unire alla mappa corrente
     * @param fileName		Nome del file da puntare e da cui caricare
     */
    public void requestLoad(String fileName) {
        // fileName must be non-null. An empty name does nothing.
        if (fileName.length() > 0) {
            // Ignora un fileName noto come "not-found"
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current file is not merged into itself, and a name flagged by markNotFound is
            // not requested again.
            if (!notFound && !fileName.equals(currentFileName)) {
                // Carica il file, unisci la precedente mappa della cache a quella in input, copia gli elementi e cancella il file
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.sydetro.avicii.extra.FILENAME", fileName);
                // With this flag, the LOADED handler makes the loaded map absorb the current map
                // and become current under currentFileName. The loaded file is then deleted and
                // flagged as not found, so requestLoad skips it afterwards.
                loader.putExtra("com.sydetro.avicii.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }


    /**
     * Seleziona il file della cache corrente, salvando quello precedente
     * @param fileName Nome del file da selezionare
     */
    public void selectFile(String fileName) {
        // fileName must be non-null. Selecting the file that is already current does nothing.
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    // Nessun cambio
                    return;
                }

                // The old file must be saved before switchFile runs. startSaver is handed the map
                // that currentMap still points to here, and switchFile reassigns currentMap to the
                // new file's map.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Memorizza la mappa corrente
                    putCacheMap(currentFileName, currentMap);
                    // Salva il file cambiato
                    saveFile(currentFileName);
                } else {
                    // Nessun file corrente: passa al nuovo file unendo la mappa corrente
                    switchFile(fileName, true);
                    return;
                }
            }
            // Passa al nuovo file senza unire le mappe
            switchFile(fileName, false);
        }
    }


    /**
     * Avvia il download dell'URI senza sovrascrittura né autoplay
     * @param uri	Valore chiave dell'elemento
     * @return true se il file è già in cache o il download è stato avviato, altrimenti false
     */
    public boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Avvia il download dell'URI, marcandolo come QUEUED
     * @param uri	Valore chiave dell'elemento
     * @param overwrite		Flag di sovrascrittura quando vero
     * @param autoplay		Riproduzione da inizio file, quando download completo
     * @param autoplayIntent PendingIntent inviato dopo il completamento del download
     * @return true se il file è già in cache o il download è stato avviato, altrimenti false
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in pendingUrls returns here before activeDownloads or the notification are
        // touched. Repeated requests for the same URI are therefore not counted twice.
        if (isPending(uri)) {
            // Operazione già in corso
            return true;
        }

        if (currentMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cache hit check is skipped and the file is downloaded again
            // to the path createPath returns.
            if (!overwrite && currentMap.isCached(uri)) {
                // Controlla se il file è già presente nel dispositivo
                String filePath = currentMap.getPath(uri);
                // The cached flag alone is not trusted. If the file is gone from storage,
                // execution falls through and the file is downloaded again.
                if (new File(filePath).exists()) {
                    // Messaggio broadcast: file già scaricato
                    currentMap.setState(uri, CacheItem.State.READY);
                    Intent alreadyCached = new Intent();
                    alreadyCached.setAction("com.sydetro.avicii.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCached.putExtra("com.sydetro.avicii.extra.FROM_URI", uri);
                    alreadyCached.putExtra("com.sydetro.avicii.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(alreadyCached);
                    return true;
                }
            }

            // When no connection is reported, nothing is queued, the item state is left as it was,
            // and false is returned.
            if (ConnectivityUtils.isAvailable()) {
                // Creazione e visualizzazione della notifica nella barra di stato
                Notification notification = buildNotification().setContentText("").build();
                // This counts the downloads started. The receivers lower it and stop the
                // foreground state when it reaches zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // Avvia download
                currentMap.setState(uri, CacheItem.State.QUEUED);
                // The target directory has to exist before FileDownloader writes into it.
                new File(currentMap.getDirectory()).mkdirs();
                // Crea il nome file
                currentMap.setPath(uri, currentMap.createPath(uri));
                // Lancia il servizio
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.sydetro.avicii.extra.FROM_URI", uri);
                downloader.putExtra("com.sydetro.avicii.extra.TO_PATH", currentMap.getPath(uri));
                // filtro accept per mime-type (ignora pagine HTML)
                downloader.putExtra("com.sydetro.avicii.extra.ACCEPT_HEADER", "audio/*");
                // Richiede l'autoplay al termine del download
                downloader.putExtra("com.sydetro.avicii.extra.AUTOPLAY", autoplay);
                // This tags the request with the cache file that is current when it starts. If the
                // file is switched before the download ends, the receivers use the tag to route
                // the result to AudioCacheUpdater.
                downloader.putExtra("com.sydetro.avicii.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Identifica la richiesta
                downloader.putExtra("com.sydetro.avicii.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.sydetro.avicii.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // La modalità di sovrascrittura è gestita comunque dal servizio AudioCache...
                downloader.putExtra("com.sydetro.avicii.extra.OVERWRITE", false);
                // Crea una lista di mime-type per file non validi
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.sydetro.avicii.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Avvia il servizio per il download
                startService(downloader);
                // Registra il download
                addPending(uri);
                return true;
            }
        }
        return false;
    }


    /**
     * Cancella un file audio
     * @param uri	Percorso del file audio (valore della chiave nella mappa)
     * @return	True se l'URI era in cache e la cancellazione è stata gestita
     */
    public boolean deleteFile(final String uri) {
        boolean res = false;
        // Deletion is attempted only while ConnectivityUtils reports a connection and the URI is
        // cached. Otherwise false is returned and nothing changes.
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityUtils.isAvailable() && currentMap.isCached(uri)) {
                // Cancella il file dalla memoria esterna
                final String path = currentMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Cancellazione file asincrona
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean okay) {
                                // This runs after the task finishes and reads currentMap at that
                                // moment. That may be a different map if the file was switched in
                                // the meantime, or none if the service was destroyed.
                                if (currentMap == null) {
                                    return;
                                }
                                if (okay) {
                                    currentMap.setCached(uri, false);
                                    currentMap.setState(uri, CacheItem.State.READY);
                                    // Messaggio broadcast di File Cancellato
                                    broadcastDeleted(uri, path);
                                } else {
                                    // Messaggio broadcast di Non è possibile cancellare il file
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // Il file non esiste: rimuovilo dalla mappa
                        currentMap.setCached(uri, false);
                        currentMap.setState(uri, CacheItem.State.READY);
                    }
                    // True means the deletion was handled, not that it succeeded. The outcome
                    // arrives later as a DELETED or ERROR broadcast.
                    res = true;
                } else {
                    // Percorso del file vuoto: non si puo calcolare il file da cancellare: ignorare
                    res = true;
                }
            }
        }
        return res;
    }



    /**
     * Recupera un elemento della mappa cache
     * @param	uri	Valore delle chiave dell'elemento
     * @return	oggetto elemento, o elemento vuoto se non esiste una mappa
     */
    public CacheItem getCacheItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        // Callers get CacheItem.empty() instead of null when there is no map.
        return CacheItem.empty();
    }


    /**
     * Controllo di presenza per un URI nella Mappa CACHE
     * @param	uri	Valore delle chiave dell'elemento
     * @return	True se la mappa contiene la chiave
     */
    public boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.contains(uri);
        }
        return false;
    }


    /**
     * Controlla se il file è presente in cache in base all'URI
     * @param uri	Valore delle chiave dell'elemento
     * @return	true if file uri is cached on external storage
     */
    public boolean isCached(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }


    /**
     * Recupera il percorso salvato del file audio
     * @param	uri	Valore delle chiave dell'elemento
     * @return	percorso del file audio
     */
    public String getItemPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        return "";
    }

    /**
     * Imposta lo stato di una chiave esistente
     * @param	uri			Valore delle chiave dell'elemento
     * @param	aState	Stato del file
     */
    public void setItemState(String uri, CacheItem.State aState) {
        if (currentMap != null) {
            currentMap.setState(uri, aState);
        }
    }


    /**
     * Imposta il valore del progresso associato con un elemento popolato
     * @param	uri			Valore chiave dell'elemento
     * @param	progress	Valore del progresso
     */
    public void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }


    /**
     * Imposta il valore in cache audio per un elemento esistente
     *
     * @param    key        Valore delle chiave dell'elemento
     * @param    cached    True se il file audio è in cache sulla memoria esterna
     *                     False per deselezionare il file dalla memoria esterna
     */
    public void setCached(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }


    /**
     * Crea la notifica di download in corso per il servizio in foreground
     */
    private NotificationCompat.Builder buildNotification() {
        // The builder is created once and then mutated. Text and progress set on it carry into
        // later build() calls until they are overwritten.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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


    /**
     * Controlla se il download dell'URI è in corso
     * @param uri	Valore della chiave dell'elemento
     * @return	True se già in corso
     */
    boolean isPending(String uri) {
        // A null set means nothing is pending.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }


    /**
     * Aggiunge l'URI al set dei download in corso
     * @param uri Valore della chiave dell'elemento
     */
    private void addPending(String uri) {
        if (pendingUrls == null) {
            // The set is created on first use. The receivers set it back to null when it becomes
            // empty.
            pendingUrls =  new ArraySet<>();
        }
        pendingUrls.add(uri);
    }
    /**
     * This is null while no download is tracked.
     */
    private Set<String> pendingUrls;


    /**
     * Annulla il download dell'URI
     * @param uri Valore della chiave dell'elemento
     */
    public void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            // Controlla se sottoposto a download
            CacheItem.State state = currentMap.getState(uri);
            // Only queued or running downloads are cancelled. The resulting CANCELLED broadcast
            // updates the state and the counters.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                // Annulla il download in coda o in corso
                Intent cancelIntent = new Intent("com.sydetro.avicii.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sydetro.avicii.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.sydetro.avicii.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sydetro.avicii.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Blocca l'operazione
                startService(cancelIntent);
            }
        }
    }


    /**
     * Callback per i cambiamenti di stato degli oggetti CacheItem all'interno della mappa inviati al Broadcast Manager
     */
    private AudioCacheListener itemCallback = new AudioCacheListener() {
        @Override
        public void onStateChanged(String uri, CacheItem.State aState) {
            // Any state change marks the map dirty. This drives saveIfChanged and saves requested
            // with ONLY_IF_CHANGED.
            lastChangeTime = System.currentTimeMillis();

            // Messaggio di aggiornamento dello status dell'elemento della mappa
            Intent statusBroadcast = new Intent();
            statusBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.STATUS_CHANGE");
            statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name, so receivers can recover it with
            // CacheItem.State.valueOf.
            statusBroadcast.putExtra("com.sydetro.avicii.extra.STATUS", aState.name());
            statusBroadcast.putExtra("com.sydetro.avicii.extra.FILE", uri);
            broadcastManager.sendBroadcast(statusBroadcast);

            // Chiama la routine callback dell'activity/service dipendente
            if (listener != null) {
                listener.onStateChanged(uri, aState);
            }
        }
    };


    /**
     * Broadcast Receiver per il servizio di dowloading dei File
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache attiva?
            boolean activeCache = false;
            // activeCache is true when the download was tagged with the file that is current now.
            // Events for other files or without a tag are handled only if currentMap already
            // contains the URI.
            String requestFileName = intent.getStringExtra("com.sydetro.avicii.extra.AUDIO_CACHE_FILENAME");
            if (requestFileName != null && requestFileName.equals(currentFileName)) {
                activeCache = true;
            }

            if ("com.sydetro.avicii.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
                // currentMap is assumed non-null here. onDestroy unregisters this receiver before
                // it clears currentMap.
                if (uri != null && uri.length() > 0 && (activeCache || currentMap.contains(uri))) {
                    // Imposta lo stato e broadcast dell'URI file scaricato
                    String path = intent.getStringExtra("com.sydetro.avicii.extra.TO_PATH");
                    currentMap.setState(uri, CacheItem.State.DOWNLOADING);

                    // Aggiungi l'URI alla lista dei file downloading
                    addPending(uri);

                    // Notifica ai broadcast manager che un file e sotto download
                    Intent notifyDownloading = new Intent();
                    notifyDownloading.setAction("com.sydetro.avicii.AudioCache.broadcast.DOWNLOADING");
                    notifyDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyDownloading.putExtra("com.sydetro.avicii.extra.FROM_URI", uri);
                    notifyDownloading.putExtra("com.sydetro.avicii.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(notifyDownloading);
                }
            }


            if ("com.sydetro.avicii.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download completato
                String uri = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (activeCache || currentMap.contains(uri)) {
                        // Imposta il File Path della cache e imposta il downloaded state
                        String path = intent.getStringExtra("com.sydetro.avicii.extra.TO_PATH");
                        currentMap.setCached(uri, true);
                        currentMap.setState(uri, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.sydetro.avicii.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Richiama l'oggetto autoplay se richiesto
                            PendingIntent pending = intent.getParcelableExtra("com.sydetro.avicii.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // If the PendingIntent has been cancelled, the exception is
                                    // swallowed and no autoplay happens.
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Il conteggio aggiornato per i messaggi di download agisce solo in riferimento ai file downloads della cache corrente
                        boolean counted = activeCache || isPending(uri);

                        // Rimuovi l'URI dalla lista dei File in download
                        if (pendingUrls != null) {
                            // The set is dropped once empty, and isPending reads that as nothing
                            // pending.
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Notifica ai Broadcast Manager che il File e scaricato
                        Intent notifyDownloaded = new Intent();
                        notifyDownloaded.setAction("com.sydetro.avicii.AudioCache.broadcast.DOWNLOADED");
                        notifyDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyDownloaded.putExtra("com.sydetro.avicii.extra.FROM_URI", uri);
                        notifyDownloaded.putExtra("com.sydetro.avicii.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(notifyDownloaded);

                        // Only downloads counted by this instance lower activeDownloads. The clamp
                        // keeps the counter from going below zero.
                        if (counted) {
                            // Notifica al servizio AudioCache il completamento del download
                            activeDownloads--;
                            // When the last counted download ends, the map is saved if dirty and
                            // the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                // Azzera il contatore dei download
                                activeDownloads = 0;
                                // Salva la mappa cache se è cambiata
                                saveIfChanged();
                                // Elimina la notifica di download del servizio in foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // This block also runs when the URI is in currentMap. A download tagged with
                    // another cache file then updates both the current map and, through
                    // AudioCacheUpdater, the map of the file it was started for.
                    if (!activeCache) {
                        // Download di un'altra cache: aggiorna la mappa del file chiamante
                        String path = intent.getStringExtra("com.sydetro.avicii.extra.TO_PATH");
                        if (requestFileName != null && requestFileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            // Segna l'URI come scaricato nella mappa del file chiamante
                            Intent setIntent = new Intent("com.sydetro.avicii.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. AUDIO_CACHE_FILENAME, KEY and PATH are then set
                                // over them.
                                setIntent.putExtras(intent.getExtras());
                            }
                            // Referenzia il file della cache chiamante
                            setIntent.putExtra("com.sydetro.avicii.extra.AUDIO_CACHE_FILENAME", requestFileName);
                            setIntent.putExtra("com.sydetro.avicii.extra.KEY", uri);
                            setIntent.putExtra("com.sydetro.avicii.extra.PATH", path);
                            // Avvia l'aggiornamento
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            }


            if ("com.sydetro.avicii.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Aggiorna la barra di progresso del download
                String uri = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (activeCache || currentMap.contains(uri))) {
                    // Visualizza una barra di progresso se il download è in corso
                    long progressBytes = intent.getLongExtra("com.sydetro.avicii.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.sydetro.avicii.extra.TOTAL_BYTES", 0);

                    // Prendi il nome del file dal percorso
                    String pathname = intent.getStringExtra("com.sydetro.avicii.extra.TO_PATH");
                    // The file name is the text after the last '/', or after the last '\\' if
                    // there is no '/'. Example: "/music/a.mp3" gives "a.mp3"; "a.mp3" stays as it
                    // is.
                    String filename = "";
                    if (pathname != null) {
                        int p = pathname.lastIndexOf('/');
                        if (p < 0) {
                            p = pathname.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            filename = pathname.substring(p + 1);
                        } else {
                            filename = pathname;
                        }
                    }

                    // Progresso della notifica
                    Notification notification = buildNotification().setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // This uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }


            if ("com.sydetro.avicii.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Il downloader file è stato interrotto
                String uri = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (activeCache || currentMap.contains(uri))) {
                    currentMap.setState(uri, CacheItem.State.CANCELLED);
                }
                // A download for a file switched away from still ends here.
                if (uri != null && uri.length() > 0 && (activeCache || isPending(uri))) {
                    // Rimuovi l'URI dall'elenco dei file downloading
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Azzera il contatore dei download
                        activeDownloads = 0;
                        // Salva la mappa cache se è cambiata
                        saveIfChanged();
                        // Elimina la notifica download in foreground
                        stopForeground(true);
                    }
                }
            }


            if ("com.sydetro.avicii.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errore download
                String uri = intent.getStringExtra("com.sydetro.avicii.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (activeCache || currentMap.contains(uri))) {
                    currentMap.setState(uri, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.sydetro.avicii.extra.ERROR_MESSAGE");
                    // With no message, the generic error is sent with an empty FILE. Otherwise the
                    // message itself goes in FILE, and no ERROR_MESSAGE extra is set.
                    if (message == null || message.length() <= 0) {
                        broadcastError();
                    } else {
                        // Segnala un messaggio di errore
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.sydetro.avicii.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorBroadcast);
                    }
                }
                // A download for a file switched away from still ends here.
                if (uri != null && uri.length() > 0 && (activeCache || isPending(uri))) {
                    // Rimuovi l'URI dall'elenco dei file downloading
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Azzera il contatore dei download
                        activeDownloads = 0;
                        // Salva la mappa cache se è cambiata
                        saveIfChanged();
                        // Elimina la notifica download in foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver per AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sydetro.avicii.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Salvataggio completato da AudioCacheSaver
                String fileName = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                // Only the save this service started is acknowledged. Broadcasts for other names
                // leave lastSaveTime unchanged.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Registra l'ora dell'ultimo salvataggio: quella del suo avvio
                    lastSaveTime = savingStartTime;
                    // Genera un messaggio di notifica del salvataggio
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.sydetro.avicii.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedBroadcast);
                    // Resetta il flag saving
                    savingFileName = "";
                    // Carica il file successivo se richiesto
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.sydetro.avicii.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Controlla se il salvataggio del file corrente è stato interrotto
                String fileName = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcast di un messaggio di interruzione salvataggio
                    broadcastCancelled(fileName);
                    // Resetta il flag saving
                    savingFileName = "";
                    // Carica il file successivo se richiesto
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.sydetro.avicii.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Controlla se si è verificato un un errore nel salvataggio della mappa cache
                String fileName = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Messaggio di errore di salvataggio
                    broadcastError();
                    // Resetta il flag saving
                    savingFileName = "";
                    // Carica il file successivo se richiesto
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver for AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sydetro.avicii.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Indica al AudioCacheService un caricamento riuscito
                String filename = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.sydetro.avicii.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Unisci la mappa appena acquisita ed elimina il suo file
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    // The loaded map takes the current map's entries and replaces
                                    // it under currentFileName.
                                    loadedMap.deleteCallback = mapCallback;
                                    loadedMap.listener = itemCallback;
                                    // Unisci con esistente mappa cache
                                    if (loadedMap != currentMap && currentMap != null) {
                                        // Copia il nuovo insieme di valori per la corrente cache
                                        loadedMap.mergeFrom(currentMap);
                                    }
                                    // La mappa caricata diventa la mappa corrente
                                    currentMap = loadedMap;
                                    // Memorizza la mappa corrente con il nome del file corrente
                                    putCacheMap(currentFileName, currentMap);
                                }

                                // Cancella il file della mappa caricata
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Elimina
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean okay) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Segnalo il file come "rimosso"
                                markNotFound(AudioCacheService.this, filename);
                                // Rimuovi dalla cache globale delle cache map
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // This removes only the entry under the loaded name. The same
                                    // map object stays reachable under currentFileName, and the
                                    // change time set next makes it dirty.
                                    cacheMaps.remove(filename);
                                }

                                // Segna la mappa come modificata
                                lastChangeTime = System.currentTimeMillis();
                                // Notifica gli ascoltatori che la cache map e cambiata
                                broadcastLoaded(filename);
                            }
                        }

                    } else if (filename.equals(currentFileName)) {
                        // Passa al file caricato
                        switchFile(filename, true);

                        // This branch runs only when the loaded name is still current. A LOADED
                        // for another name leaves nextFileName as it is.
                        if (filename.equals(nextFileName)) {
                            // File caricato correttamente: cancella un riferimento appena effettuato
                            nextFileName = "";
                        }
                        // Segna la mappa come modificata
                        lastChangeTime = System.currentTimeMillis();
                        // Notifica agli ascoltatori che la cache map e cambiata
                        broadcastLoaded(filename);

                        // Resetta il flag del loading
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // Resetta il flag del loading
                        loadingFileName = "";
                    }
                }

            } else if ("com.sydetro.avicii.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Controlla se il caricamento del file corrente è stato interrotto
                String filename = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                // Only the load in flight is acknowledged.
                if (filename != null && filename.equals(loadingFileName)) {
                    // broadcast load cancelled message
                    broadcastCancelled(filename);

                    // Resetta il flag del loading
                    loadingFileName = "";
                }

            } else if ("com.sydetro.avicii.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Caricamento file missing
                String filename = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sydetro.avicii.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so requestLoad skips it next time. Merge loads
                // do not set loadingFileName, so it is left alone.
                if (merge) {
                    // unisci e cancella: segna il file come mancante
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFileName)) {
                    // Messaggio di errore
                    broadcastError();

                    // Resetta il flag del loading
                    loadingFileName = "";
                }

            } else if ("com.sydetro.avicii.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errore durante il caricamento della cache
                String filename = intent.getStringExtra("com.sydetro.avicii.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sydetro.avicii.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without a flag, so a later requestLoad may try the same
                // file again.
                if (merge) {
                    // unisci e cancella: l'errore viene ignorato

                } else if (filename != null && filename.equals(loadingFileName)) {
                    // Messaggio di errore
                    broadcastError();

                    // Resetta il flag del loading
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Broadcast Receiver per i messaggi di AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sydetro.avicii.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Indica ad AudioCacheService un corretto aggiornamento
                String key = intent.getStringExtra("com.sydetro.avicii.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sydetro.avicii.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.sydetro.avicii.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Richiama oggetto autoplay se richiesto
                        PendingIntent pending = intent.getParcelableExtra("com.sydetro.avicii.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only keys still tracked here lower activeDownloads. The DOWNLOADED broadcast
                    // is sent in both branches.
                    if (isPending(key)) {
                        // Rimuovi il file dalla lista dei download in corso
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Notifica l'URI del file scaricato
                        broadcastDownloaded(key, path);

                        // Notifica al servizio AudioCache il completamento del download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Azzera il contatore dei download
                            activeDownloads = 0;
                            // Salva la mappa cache se è cambiata
                            saveIfChanged();
                            // Elimina la notifica di download in foreground
                            stopForeground(true);
                        }

                    } else {
                        // Notifica il download del file come se fosse gestito da AudioCacheService
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.sydetro.avicii.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Indica ad AudioCacheService un aggiornamento annullato
                String key = intent.getStringExtra("com.sydetro.avicii.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Keys that are not tracked are ignored, and no broadcast is sent for a
                    // cancelled or failed update.
                    if (isPending(key)) {
                        // Rimuovi il file dalla lista dei download in corso
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Azzera il contatore dei download
                            activeDownloads = 0;
                            // Salva la mappa cache se è cambiata
                            saveIfChanged();
                            // Elimina la notifica di download in foreground
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.sydetro.avicii.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Indica ad AudioCacheService un'aggiornamento fallito a seguito di un errore
                String key = intent.getStringExtra("com.sydetro.avicii.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Rimuovi il file dalla lista dei download in corso
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Azzera il contatore dei download
                            activeDownloads = 0;
                            // Salva la mappa cache se è cambiata
                            saveIfChanged();
                            // Elimina dalla barra di stato la notifica download in foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Invia un broadcast message di errore generico
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to any file.
        errorBroadcast.putExtra("com.sydetro.avicii.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }


    /**
     * Invia un broadcast message riguardante un errore su un file
     */
    final void broadcastError(String key, String message) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the message goes in ERROR_MESSAGE and the key in FILE.
        errorBroadcast.putExtra("com.sydetro.avicii.extra.ERROR_MESSAGE", message);
        errorBroadcast.putExtra("com.sydetro.avicii.extra.FILE", key);
        broadcastManager.sendBroadcast(errorBroadcast);
    }


    /**
     * Invia un broadcast message riguardante il completamento di un caricamento file
     */
    final void broadcastLoaded(String filename) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.sydetro.avicii.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedBroadcast);
    }


    /**
     * Invia un broadcast message riguardante il completamento di un download file
     */
    final void broadcastDownloaded(String url, String pathname) {
        Intent completedBroadcast = new Intent();
        completedBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.DOWNLOADED");
        completedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        completedBroadcast.putExtra("com.sydetro.avicii.extra.FROM_URI", url);
        completedBroadcast.putExtra("com.sydetro.avicii.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(completedBroadcast);
    }


    /**
     * Broadcast a delete completion message
     */
    final void broadcastDeleted(String key, String path) {
        Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.sydetro.avicii.extra.FROM_URI", key);
        deletedBroadcast.putExtra("com.sydetro.avicii.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedBroadcast);
    }


    /**
     * Broadcast a file save/load cancellation message
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.sydetro.avicii.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.sydetro.avicii.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }


    /**
     * Listener esterno per i cambiamenti di stato degli elementi
     */
    private AudioCacheListener listener;


}
