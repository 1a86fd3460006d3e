package com.renvomex.mmaps;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Central controller of the MIDlet: every screen switch goes through the single Display, and the
 * fields keep the current screens so they can be released before heavy ones are built.
 */
public class MapMIDlet extends MIDlet {
	private int screenMode;
	private MenuForm menuScreen;
	private MapCanvas mapScreen;
    private SaveMapBox nameScreen;
	private ArchiveList archiveScreen;
	private PlaceDetailForm placeScreen;
	private MenuCanvas mainScreen;
	private String storeName;
    private WorldAnimationForm waitScreen;
	private MapDownloader downloader;
	private MapMetadata mapData;
	private String[] searchParams;
    private boolean mapSaved;
    private String latitude, longitude;

	public MapMIDlet() {
		
	}
	
	//----------------------------------------------------------------------------------------------------------
	//gestore dell'eventi generati dall'applicazione
	//----------------------------------------------------------------------------------------------------------

	//effettua l'inizializzazione dell'applicazione e visualizza il menu principale
	public void startApp() {
		// startApp also runs when the application resumes from pause, so any map, downloader or
		// metadata is dropped and the user always restarts from the main menu.
		mapScreen = null;
		downloader = null;
		mapData = null;
		// The menu canvas is built only once and reused on every later start.
		if (mainScreen == null) {
			try {
				mainScreen = new MenuCanvas(this);
				mainScreen.resetSelection();
			}
			catch (Throwable th) {
				Alert alert = new Alert("TimMap", "Impossibile visualizzare il menù", null, null);
				alert.setType(AlertType.ERROR);
				alert.setTimeout(4*1000);
				showScreen(alert);
				// Without a menu there is nothing to show behind the alert.
				return;
			}
		}
		Display.getDisplay(this).setCurrent(mainScreen);
		mainScreen.resetSelection();
	}
	
	//mostra una del display sullo schermo
	public void showScreen(Displayable displ) {
		Display.getDisplay(this).setCurrent(displ);
	}
	
	//mostra un allert sullo schermo
	public void showAlert(Alert alert) {
		// After the alert times out or is dismissed, the display returns to the main menu.
		Display.getDisplay(this).setCurrent(alert, mainScreen);
		mainScreen.resetSelection();
	}
	
	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}
	
	//----------------------------------------------------------------------------------------------------------
	//gestione dei dati relativi alla mappa
	//----------------------------------------------------------------------------------------------------------

	//visualizza la schermata principale dell'applicazione, liberando le risorse associate alla mappa
	public void returnToMain() {
		if (mapScreen != null) {
			mapScreen.release();
			mapScreen = null;
			// The map canvas is released before the gc hint so its memory is reclaimed before the
			// next screen is built.
			System.gc();
		}
		Display.getDisplay(this).setCurrent(mainScreen);
	}
	
	//attiva la funzionalità associata alla voce di menu scelta
	public void navigate(int option) {
		// Options 0 to 4 match the main menu entries in order; any other value does nothing.
		if (option == 0) {
			menuScreen = new MenuForm(this);
			Display.getDisplay(this).setCurrent(menuScreen);
		}
		else if (option == 1) {
			CategoryList catScreen = new CategoryList(this);
			Display.getDisplay(this).setCurrent(catScreen);
		}
		else if (option == 2) {
			archiveScreen = new ArchiveList(this);
			Display.getDisplay(this).setCurrent(archiveScreen);
		}
		else if (option == 3) {
			HelpScreen helpScreen = new HelpScreen(this);
			Display.getDisplay(this).setCurrent(helpScreen);
		}
		else if (option == 4) {
			destroyApp(true);
			// destroyApp does nothing here, so notifyDestroyed is what actually ends the
			// application.
			this.notifyDestroyed();
		}
	}

	//mostra un avviso se al momento della ricerca indirizzo, i campi città e indirizzo sono vuoti
	public void showAddressPrompt() {
		Alert alert = new Alert("TimMap", "Inserire città e indirizzo", null, null);
		alert.setType(AlertType.INFO);
		alert.setTimeout(4*1000);
		// Returns to the search form so the user can fill in the empty fields.
		Display.getDisplay(this).setCurrent(alert, menuScreen);
	}
	
	public void openMap(String map) {
		storeName = map;
		// The old map is released before the new canvas is built, so two maps are never held in
		// memory together.
		if (mapScreen != null) {
			mapScreen.release();
			mapScreen = null;
			System.gc();
		}
		mapScreen = new MapCanvas(this, storeName, true);
		if (!mapScreen.hasError)
			Display.getDisplay(this).setCurrent(mapScreen);
		archiveScreen = null;
		System.gc();
	}
	
	/**
	 * The alert returns to the archive list, so archiveScreen must still be set when this is
	 * called.
	 */
	public void showStorageError(Exception ioe) {
		Alert alert = new Alert("TimMap", "Errore consultando l'archivio", null, null);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(4*1000);
		Display.getDisplay(this).setCurrent(alert, archiveScreen);
	}
	
	public void showCategoryError(Exception ioe) {
		Alert alert = new Alert("TimMap", "Errore nella gestione delle categorie", null, null);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(4*1000);
		Display.getDisplay(this).setCurrent(alert, mainScreen);
	}
	
	/**
	 * params must hold at least two elements: address and city are read from indexes 0 and 1.
	 */
	public void searchAddress(String[] params) {
		menuScreen = null;
		System.gc();
		searchParams = params;
		waitScreen = new WorldAnimationForm("Ricerca indirizzo...");
		Display.getDisplay(this).setCurrent(waitScreen);
		waitScreen.startAnimation();
		// One downloader is reused across requests; startApp resets it to null.
		if (downloader == null)
			downloader = new MapDownloader(this);
		try {
			downloader.startAddressSearch(params[0], params[1]);
		}
		catch (Exception ioe) {
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
			Alert alert = new Alert("TimMap", "Impossibile connettersi al server", null, null);
			alert.setType(AlertType.ERROR);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, mainScreen);
			mainScreen.resetSelection();
		}
	}
	
	/**
	 * A null result means the address was not found. waitScreen must still be set, because a
	 * search has been started.
	 */
	public void showSearchResult(Vector results) {
		waitScreen.stopAnimation();
		waitScreen.clearReferences();
		waitScreen = null;
		System.gc();
		if (results != null)
			new AddressResultScreen(this, results).show();
		else {
			Alert alert = new Alert("TimMap", "Indirizzo non trovato", null, null);
			alert.setType(AlertType.INFO);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, mainScreen);
			mainScreen.resetSelection();
		}
	}
	
	//----------------------------------------------------------------------------------------------------------
	//gestione del download della mappa
	//----------------------------------------------------------------------------------------------------------

	public void downloadMap(String latitude, String longitude) {
		waitScreen = new WorldAnimationForm("Download mappa...");
		Display.getDisplay(this).setCurrent(waitScreen);
		waitScreen.startAnimation();
		try {
			if (downloader == null)
				downloader = new MapDownloader(this);
			// The search uses the categories currently selected in the category list.
			downloader.startPoiSearch(latitude, longitude, CategoryList.getSelectedCategoryIds());
		}
		catch (Exception ioe) {
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
			Alert alert = new Alert("TimMap", "Impossibile connettersi al server", null, null);
			alert.setType(AlertType.ERROR);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, mainScreen);
			mainScreen.resetSelection();
		}
	}
			
	public void handleMapData(byte[] data) {
		try {
			mapData = new MapMetadata(data);
			// Only when mapError is false does the tile download start for mapData.name; otherwise
			// the error is shown.
			if (!mapData.mapError) {
				if (downloader == null)
					downloader = new MapDownloader(this);
				downloader.startTileDownload(mapData.name);
			}
			else {
				waitScreen.stopAnimation();
				waitScreen.clearReferences();
				waitScreen = null;
				System.gc();
				Alert alert = new Alert("TimMap", "Informazioni inconsistenti", null, null);
				alert.setType(AlertType.ERROR);
				alert.setTimeout(4*1000);
				Display.getDisplay(this).setCurrent(alert, mainScreen);
				mainScreen.resetSelection();
			}
		}
		catch (Exception ioe) {
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
			Alert alert = new Alert("TimMap", "Impossibile connettersi al server", null, null);
			alert.setType(AlertType.ERROR);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, mainScreen);
			mainScreen.resetSelection();
		}
	}
	
	public void saveMap(byte[] data) {
		RecordStore mapStorage = null;
		RecordStore companionStorage = null;
		try {
			//crea un archivo di record (file) per la memorizzazione della mappa e delle informazioni ad essa associate
			storeName = "m" + (System.currentTimeMillis() + "").substring(4);
			mapStorage = RecordStore.openRecordStore(storeName, true);
			// The buffer holds three regions: [0, offset), [offset, offsetShape) and [offsetShape,
			// end). Only the middle one goes into the map store.
			mapStorage.addRecord(data, mapData.offset, mapData.offsetShape - mapData.offset);
			mapStorage.closeRecordStore();
			//memorizza le informazioni associate alla mappa
			companionStorage = RecordStore.openRecordStore(storeName + "_x__", true);
			// Record order in the companion store is fixed: first whatever save writes, then the
			// region from offsetShape to the end, then the region before offset. Readers depend on
			// these record IDs. For example, with offset 100, offsetShape 400 and length 1000, the
			// records are 600 bytes from 400, then 100 bytes from 0.
			mapData.save(companionStorage);
			companionStorage.addRecord(data, mapData.offsetShape, data.length - mapData.offsetShape);
			companionStorage.addRecord(data, 0, mapData.offset);
			companionStorage.closeRecordStore();
			//libera le risorse associate alla schermata di attesa
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
			//visualizza la mappa
			if (mapScreen != null) {
				mapScreen.release();
				mapScreen = null;
				System.gc();
			}
			// The map is read back from the stores just written, not from the buffer.
			mapScreen = new MapCanvas(this, storeName, false);
			if (!mapScreen.hasError)
				Display.getDisplay(this).setCurrent(mapScreen);
			data = null;
			System.gc();
		}
		catch (Exception ioe) {	//in caso di errore nell'archiviazione, sono cancellati eventuali dati salvati parzialmente
			// Both stores are closed first, because an open record store cannot be deleted. A
			// store that is null or already closed throws here and is ignored.
			try {
				mapStorage.closeRecordStore();
			}
			catch (Exception e) {}//fallisce se lo store non è aperto
			try {
				companionStorage.closeRecordStore();
			}
			catch (Exception e) {}//fallisce se lo store non è aperto
			// Both stores are deleted so that no half-saved map stays in the archive.
			try {
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception e) {}//fallisce se lo store non esiste
			try {
				RecordStore.deleteRecordStore(storeName + "_x__");
			}
			catch (Exception e) {}//fallisce se lo store non esiste
			//libera le risorse associate alla schermata di attesa
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
			//visualizza un messaggio di errore
			Alert alert = new Alert("TimMap", "Impossibile salvare la mappa", null, null);
			alert.setType(AlertType.ERROR);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, mainScreen);
			mainScreen.resetSelection();
		}
	}
	
	public void showConnectionError(Exception ioe) {
		// Unlike the other error paths, this one may run with no wait screen active.
		if (waitScreen != null) {
			waitScreen.stopAnimation();
			waitScreen.clearReferences();
			waitScreen = null;
			System.gc();
		}
		Alert alert = new Alert("TimMap", "Impossibile connettersi al server", null, null);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(4*1000);
		Display.getDisplay(this).setCurrent(alert, mainScreen);
		mainScreen.resetSelection();
	}	

	//----------------------------------------------------------------------------------------------------------
	//gestione delle informazioni riguardanti un punto di interesse
	//----------------------------------------------------------------------------------------------------------

	public void showPlaceDetails(Poi data) {
		placeScreen = new PlaceDetailForm(this, data);
		Display.getDisplay(this).setCurrent(placeScreen);
	}
	
	public void callPhone(String number) {
		try {
			// The tel: URI asks the platform to dial the number. If it refuses, the alert returns
			// to the detail screen.
			platformRequest("tel:" + number);
		}
		catch (Exception e) {
			Alert alert = new Alert("TimMap", "Impossibile effettuare la chiamata", null, null);
			alert.setType(AlertType.ERROR);
			alert.setTimeout(4*1000);
			Display.getDisplay(this).setCurrent(alert, placeScreen);
		}
	}
	
	public void closePlaceDetails() {
		Display.getDisplay(this).setCurrent(mapScreen);
		placeScreen = null;
		System.gc();
    }

    //----------------------------------------------------------------------------------------------------------
	//visualizza la schermata per l'inserimento del nome di una mappa da salvare
	//----------------------------------------------------------------------------------------------------------
    
    public void showNameScreen() {
        // screenMode records how the naming flow was entered: 10 from showSaveConfirm, 11 from
        // showNameScreen, 12 from onConfirmDownload. onNameEntered and onDeleteChoice branch on
        // it.
        screenMode = 11;
        nameScreen = new SaveMapBox(this, storeName);
        Display.getDisplay(this).setCurrent(nameScreen);
    }

    //----------------------------------------------------------------------------------------------------------
	//visualizza un allert per chiedere se si vuole salvare o cancellare una mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void showSaveConfirm() {
        screenMode = 10;
		SaveConfirmAlert saveConfirm = new SaveConfirmAlert(this);
		Display.getDisplay(this).setCurrent(saveConfirm);
    }

    //----------------------------------------------------------------------------------------------------------
	//richiede all'utente di inverire il nome della mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void showNameRequiredAlert() {
		Alert alert = new Alert("TimMap", "Inserire il nome della mappa", null, null);
		alert.setType(AlertType.INFO);
		alert.setTimeout(4*1000);
		Display.getDisplay(this).setCurrent(alert, nameScreen);
    }

    //----------------------------------------------------------------------------------------------------------
	//gestisce la conferma o l'annullamento nell'inserimento del nome della mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void onNameEntered(boolean confirm, String name) {
        if (confirm) {
            storeName = name;
            nameScreen = null;
            System.gc();
            if (screenMode == 10) {
                Display.getDisplay(this).setCurrent(mainScreen);
			    mainScreen.resetSelection();
            }
            else if (screenMode == 11) {
                mapScreen.markSaved(name);
                Display.getDisplay(this).setCurrent(mapScreen);
            }
            else {
                // Mode 12: the user saved the current map before a new download, so the download
                // starts now.
                downloadMap(latitude, longitude);
            }
        }
        else {
            nameScreen = null;
            System.gc();
            Display.getDisplay(this).setCurrent(mapScreen);
        }
    }

    //----------------------------------------------------------------------------------------------------------
	//visualizza la schermata relativa al download della mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void openCoordinates(int lat, int lon, boolean saved) {
        // The coordinates are kept as decimal strings for a later downloadMap call.
        latitude = lat + "";
        longitude = lon + "";
        mapSaved = saved;
        AdjacentMapAlert adjacentMap = new AdjacentMapAlert(this);
        Display.getDisplay(this).setCurrent(adjacentMap);
    }

    //----------------------------------------------------------------------------------------------------------
	//gestisce la scelta dell'utente di confermare o annullare il download della mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void onConfirmDownload(boolean confirm) {
        if (confirm) {
            // Unless the current map is saved, the user is first asked whether to keep it.
            // The download then follows from onNameEntered or onDeleteChoice.
            if (!mapSaved) {
                screenMode = 12;
                SaveConfirmAlert saveConfirm = new SaveConfirmAlert(this);
		        Display.getDisplay(this).setCurrent(saveConfirm, mapScreen);
            }
            else
                downloadMap(latitude, longitude);
        }
        else
            Display.getDisplay(this).setCurrent(mapScreen);
    }

    //----------------------------------------------------------------------------------------------------------
	//gestisce la scelta dell'utente di salvare o cancellare una mappa
	//----------------------------------------------------------------------------------------------------------
    
    public void onDeleteChoice(boolean save) {
        if (save) {
            nameScreen = new SaveMapBox(this, storeName);
            Display.getDisplay(this).setCurrent(nameScreen);
        }
        else {
            try {
				// The map uses two stores, the base name and the "_x__" one, and both are deleted.
				RecordStore.deleteRecordStore(storeName);
				RecordStore.deleteRecordStore(storeName + "_x__");
			}
			catch (Exception e) {
				Alert alert = new Alert("TimMap", "Errore nella gestione dell'archivio", null, null);
				alert.setType(AlertType.ERROR);
				alert.setTimeout(4*1000);
				Display.getDisplay(this).setCurrent(alert);
			}
			// The map is released whether or not the deletion succeeded.
			mapScreen.release();
			mapScreen = null;
			System.gc();
            if (screenMode == 10) {
                Display.getDisplay(this).setCurrent(mainScreen);
			    mainScreen.resetSelection();
            }
            else
                downloadMap(latitude, longitude);
        }
    }
}
