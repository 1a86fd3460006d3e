/*
 * Shows a stored map on a 128-pixel screen in two modes. In the overview (mode 0) a marker picks a
 * window on a half-scale image; in map mode (mode 1) a cursor moves over the full image, bounded
 * at 256 pixels, scrolling it, while a header names the spot under the cursor. The constructor
 * loads both images and the place data from two record stores and draws category icons and dots
 * onto them. showNotify starts a thread whose loop polls keys through handleKeys, which calls the
 * pan methods and paintView. Pushing twice against a map edge asks the MIDlet to open the
 * neighbouring area.
 */
package com.renvomex.mmaps;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.rms.RecordStore;

public class MapCanvas extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Screen size the layout assumes; map mode shows 128 by 116 map pixels under a 12-pixel
	 * header.
	 */
	private static int viewWidth = 128;
	private static int viewHeight = 128;
	/**
	 * Turns map coordinates into the header text; loaded from record 2 of the companion store.
	 */
	private PlaceLookup lookup;
	/**
	 * Header text last drawn; paintView redraws the header only when the new description differs.
	 */
	private String lastDescription = null;
	/**
	 * Top-left corner of the map-mode window within the map image, kept by shiftView between 0 and
	 * 128 horizontally and 0 and 140 vertically.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Bits for map edges the cursor has reached: 0x1 left, 0x2 right, 0x4 top, 0x8 bottom. A press
	 * toward an edge whose bit is set jumps to the neighbouring map.
	 */
	private int edgeFlags;
	private String mapName;
	private Image mapImage;
	private Image overviewImage;
	/**
	 * 0 shows the overview with the marker, 1 shows the map with the cursor.
	 */
	private int mode;
	/**
	 * Set by the Naviga command; handleKeys then drops the next fire press.
	 */
	private boolean ignoreNextFire = false;
	// volatile: hideNotify and release clear it on other threads than the key loop that reads it.
	private volatile boolean running;
	private boolean fullScreen;
	/**
	 * True while the map is unsaved; it decides the Save command, the Back path and the flag
	 * passed by jumpToEdge.
	 */
	private boolean canSave;
	private CursorSprite cursor;
	private MarkerSprite marker;
	private MapMetadata mapData;
	private LayerManager layers;
	private static Image fullScreenIcon;
	private Command backCommand = new Command("Indietro", Command.BACK, 0);
	private Command navigateCommand = new Command("Naviga", Command.OK, 0);
	private Command saveCommand = new Command("Salva", Command.ITEM, 1);
	private MapMIDlet midlet;
  public boolean hasError = false;

	public MapCanvas(MapMIDlet midlet, String aMapName, boolean saved) {
		// With key events suppressed, game keys reach the code only through getKeyStates, so
		// keyPressed sees other keys such as the soft keys.
		super(true);
    mapName = aMapName;
    try {
		  this.midlet = midlet;
		  // A map that is saved already offers no Save command.
		  this.canSave = !saved;
		  
		  setTitle(aMapName);
		  
		  mode = 0;

		  // Centre of the 128-pixel view, where the cursor starts in map mode.
		  cursor = new CursorSprite(viewWidth / 2, viewHeight / 2);
		  marker = new MarkerSprite(32, 35);

		  layers = new LayerManager();
		  // Only the marker is in the layer manager at first, matching mode 0; toggleMode swaps it
		  // with the cursor.
		  layers.append(marker);

		  edgeFlags = 0;
		  
		  RecordStore store = null, companionStore = null;
		  try {
			  // Opened without creating, so a missing store throws and takes the catch below.
			  store = RecordStore.openRecordStore(aMapName, false);
			  
			  byte imgBytes[] = store.getRecord(1);
			  Image mapImagePre = Image.createImage(imgBytes, 0, imgBytes.length);

			  // Images decoded from bytes are immutable; copying into a mutable image of the same
			  // size gives a Graphics for drawing the crosshair and icons on it.
			  mapImage = Image.createImage(mapImagePre.getWidth(), mapImagePre.getHeight());
			  Graphics g = mapImage.getGraphics();
			  g.drawImage(mapImagePre, 0, 0, Graphics.TOP | Graphics.LEFT);
			  mapImagePre = null;

			  // The decoded copy is no longer referenced, so the collector can reclaim it before
			  // the next large allocation.
			  System.gc();

			  // crosshair
			  g.setColor(0x575454);
			  // Circle of radius 30 and a 20-pixel cross, centred on (128,128).
			  g.drawArc(98, 98, 60, 60, 0, 360);
			  g.drawLine(128, 118, 128, 138);
			  g.drawLine(118, 128, 138, 128);
			  store.closeRecordStore();

			  // Companion store: metadata, record 2 with lookup data and record 3 with the
			  // overview image.
			  companionStore = RecordStore.openRecordStore(aMapName + "_x__", false);
			  
			  mapData = MapMetadata.load(companionStore);
			  // Must follow the metadata load, since the icons are placed with mapToScreen, which
			  // reads mapData and mapImage.
			  drawCategoryIcons(mapImage);

			  imgBytes = companionStore.getRecord(3);
			  Image overviewPreImg = Image.createImage(imgBytes, 0, imgBytes.length);

			  overviewImage = Image.createImage(overviewPreImg.getWidth(), overviewPreImg.getHeight());

			  Graphics h = overviewImage.getGraphics();
			  h.drawImage(overviewPreImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			  overviewPreImg = null;

			  System.gc();

			  // crosshair
			  h.setColor(0x575454);
			  // Half-size crosshair centred on (64,64), matching the overview's half scale.
			  h.drawArc(49, 49, 30, 30, 0, 360);
			  h.drawLine(64, 59, 64, 69);
			  h.drawLine(59, 64, 69, 64);
			  drawCategoryDots(overviewImage);
			  
			  lookup = new PlaceLookup();
			  imgBytes = companionStore.getRecord(2);
			  lookup.load(imgBytes);
			  companionStore.closeRecordStore();
		  } catch (Exception e) {
			  // Either store may be null or already closed; each close is tried alone and its
			  // failure ignored.
			  try {
				  store.closeRecordStore();
			  } catch (Exception ex) {
			  }
			  try {
				  companionStore.closeRecordStore();
			  } catch (Exception ex) {
			  }
			  Alert alert = new Alert("TimMap", "Impossibile caricare la mappa", null, null);
			  alert.setType(AlertType.ERROR);
			  alert.setTimeout(4000);
        // Both failure paths set hasError and show an alert, then construction goes on to add the
        // commands.
        hasError = true;
			  midlet.showAlert(alert);
		  }
    }
    catch(Throwable e) {
      Alert alert = new Alert("TimMap", "Impossibile avviare il navigatore", null, null);
      alert.setType(AlertType.INFO);
      alert.setTimeout(4000);
      hasError = true;
      midlet.showAlert(alert);
    }
    
		addCommand(backCommand);
		addCommand(navigateCommand);
		
		if (this.canSave) {
			addCommand(saveCommand);
		}
    
		setCommandListener(this);

		setFullScreenMode(false);
		fullScreen = false;

		// A missing icon leaves fullScreenIcon null; the error is ignored.
		try {
			fullScreenIcon = Image.createImage("/screenmode.png");
		} catch (Exception e) {
		}
	}

	public void release() {
		// Stops the key loop and drops both images for the collector.
		running = false;
		mapImage = null;
		overviewImage = null;
		System.gc();
	}

	public void run() {
		// Frame time in milliseconds: a redrawn frame that took 20 ms is followed by a 30 ms
		// sleep, so redraws come at most about every 50 ms.
		int delay = 50;
		paintView(getGraphics());

		while (running) {
			// Keys are read and frames drawn only while the canvas is shown.
			if (isShown()) {
				long start = System.currentTimeMillis();
				boolean redraw = handleKeys();

				if (redraw) {
					paintView(getGraphics());
					long end = System.currentTimeMillis();
					int elapsed = (int) (end - start);

					if (elapsed < delay) {
						try {
							Thread.sleep(delay - elapsed);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
		}
	}

	protected void showNotify() {
		// Each show starts a new polling thread; hideNotify ends it by clearing running.
		running = true;
		Thread t = new Thread(this);
		t.start();
	}

	protected void hideNotify() {
		running = false;
	}

	protected void keyPressed(int keyCode) {
		// -7: right soft key
		if (mode == 0) {
			// Leaving full screen: the commands come back and the listener is set again, since
			// handleKeys removed both.
			if (keyCode == -7) {
				addCommand(backCommand);
				addCommand(navigateCommand);
				
				if (canSave) {
					addCommand(saveCommand);
				}

				setCommandListener(this);

				setFullScreenMode(false);
				fullScreen = false;
				paintView(getGraphics());
			}
		} else {
			if (keyCode == -7) {
				// In map mode this key returns to the overview.
				toggleMode();
				paintView(getGraphics());
			}
		}
	}

	/**
	 * The overview is half scale, so the marker position is half the window offset. Example: a
	 * marker at (32,35) gives offsets (64,70), and back again. Clearing lastDescription forces the
	 * header to be redrawn. The edges reached in map mode are cleared on the way to the overview,
	 * whose presses move the marker.
	 */
	public void toggleMode() {
		if (mode == 1) {
			edgeFlags = 0;
			marker.setRefPixelPosition(offsetX / 2, offsetY / 2);

			layers.remove(cursor);
			layers.append(marker);

			mode = 0;
		} else {
			offsetX = 2 * marker.getRefPixelX();
			offsetY = 2 * marker.getRefPixelY();

			cursor.setRefPixelPosition(viewWidth / 2, viewHeight / 2);

			lastDescription = null;

			layers.remove(marker);
			layers.append(cursor);

			mode = 1;
		}
	}

	private boolean handleKeys() {
		boolean ret = false;
		// getKeyStates also reports presses made since the last call. Only one branch runs per
		// poll, in the order left, right, up, down, fire.
		int keys = getKeyStates();

		if ((keys & LEFT_PRESSED) != 0) {
			// The first direction press goes full screen, taking the commands and listener away
			// until the right soft key restores them.
			if (!fullScreen) {
				removeCommand(backCommand);				
				removeCommand(navigateCommand);
				
				if (canSave) {
					removeCommand(saveCommand);
				}
				
				setCommandListener(null);
				setFullScreenMode(true);
				fullScreen = true;
				paintView(getGraphics());
			}
			
			// A press toward an edge already reached jumps to the neighbouring map and stops this
			// loop; running is set again only by showNotify.
			if ((edgeFlags & 0x1) != 0) {
				edgeFlags = 0x1;
				jumpToEdge();
				running = false;
				return false;
			} else {
				// Moving away from the right edge clears its bit. Example: edgeFlags 0x6 (right
				// and top) becomes 0x4.
				if ((edgeFlags & 0x2) != 0) {
					edgeFlags -= 2;
				}
			
				panLeft();
			}
			ret = true;
		} else if ((keys & RIGHT_PRESSED) != 0) {
			if (!fullScreen) {
				removeCommand(backCommand);
				removeCommand(navigateCommand);
				
				if (canSave) {
					removeCommand(saveCommand);
				}
				
				setCommandListener(null);
				setFullScreenMode(true);
				fullScreen = true;
				paintView(getGraphics());
			}
			
			if ((edgeFlags & 0x2) != 0) {
				edgeFlags = 0x2;
				jumpToEdge();
				running = false;
				return false;
			} else {
				if ((edgeFlags & 0x1) != 0) {
					edgeFlags -= 1;
				}
				
				panRight();
			}
			ret = true;
		} else if ((keys & UP_PRESSED) != 0) {
			if (!fullScreen) {
				removeCommand(backCommand);
				removeCommand(navigateCommand);
				
				if (canSave) {
					removeCommand(saveCommand);
				}
				
				setCommandListener(null);
				setFullScreenMode(true);
				fullScreen = true;
				paintView(getGraphics());
			}
			
			if ((edgeFlags & 0x4) != 0) {
				edgeFlags = 0x4;
				jumpToEdge();
				running = false;
				return false;
			} else {
				if ((edgeFlags & 0x8) != 0) {
					edgeFlags -= 8;
				}
				
				panUp();
			}
			ret = true;
		} else if ((keys & DOWN_PRESSED) != 0) {
			if (!fullScreen) {
				removeCommand(backCommand);
				removeCommand(navigateCommand);
				
				if (canSave) {
					removeCommand(saveCommand);
				}
				
				setCommandListener(null);
				setFullScreenMode(true);
				fullScreen = true;
				paintView(getGraphics());
			}
			
			if ((edgeFlags & 0x8) != 0) {
				edgeFlags = 0x8;
				jumpToEdge();
				running = false;
				return false;
			} else {
				if ((edgeFlags & 0x4) != 0) {
					edgeFlags -= 4;
				}
			
				panDown();
			}
			ret = true;
		} else if ((keys & FIRE_PRESSED) != 0) {
			// The fire press right after the Naviga command is dropped, once.
			if (ignoreNextFire) {
				ignoreNextFire = false;
				ret = false;
			} else {
				if (mode == 1) {
					// The cursor's reference pixel is in view coordinates; adding the offsets
					// gives map-image coordinates for the hit test.
					Poi p = findPlaceAt(cursor.getRefPixelX() + offsetX, cursor.getRefPixelY() + offsetY);

					if (p != null) {
						midlet.showPlaceDetails(p);
					}
					ret = true;
				} else {
					// In the overview, fire switches to map mode at the window the marker shows.
					toggleMode();
					paintView(getGraphics());
					ret = true;
				}
			}
		}

		return ret;
	}

	public void commandAction(Command c, Displayable d) {
		// Commands are told apart by label, so these strings must match the Command labels above.
		if (c.getLabel().equals("Naviga")) {
			removeCommand(backCommand);
			removeCommand(navigateCommand);
			
			if (canSave) {
				removeCommand(saveCommand);
			}
			
			setCommandListener(null);
			setFullScreenMode(true);
			fullScreen = true;
			ignoreNextFire = true;
		} else if (c.getLabel().equals("Indietro")) {
			// An unsaved map asks whether to keep it before leaving; a saved one returns at once.
			if (canSave) {
				removeCommand(saveCommand);
				midlet.showSaveConfirm();
			} else {
				midlet.returnToMain();
			}
		} else if (c.getLabel().equals("Salva")) {
			midlet.showNameScreen();
		}
	}

	/**
	 * Called once the map is saved under a name: later Back presses return directly and edge jumps
	 * pass true to openCoordinates.
	 */
	public void markSaved(String name) {
		setTitle(name);

		canSave = false;
		removeCommand(saveCommand);

		paintView(getGraphics());
	}

	/**
	 * 
	 * @param direction => 0 up, 1 right; 2 down; 3 left
	 * @param amount step
	 */
	private void shiftView(int direction, int amount) {
		// Example for case 2: offsetY 138 plus 4 gives 142; 142 + 128 - 12 = 258 > 256, so it is
		// clamped to 140, the lowest window over a 256-pixel map under the header.
		switch (direction) {
		case 0:
			offsetY -= amount;

			if (offsetY < 0) {
				offsetY = 0;
			}

			break;

		case 1:
			offsetX += amount;

			if (offsetX + viewWidth > 256) {
				offsetX = 256 - viewWidth;
			}

			break;

		case 2:
			offsetY += amount;

			if (offsetY + viewHeight - 12 > 256) {
				offsetY = 256 - viewHeight + 12;
			}

			break;

		case 3:
			offsetX -= amount;

			if (offsetX < 0) {
				offsetX = 0;
			}

			break;

		default:
			break;
		}
	}

	private void paintView(Graphics g) {
		int adjust = 0;
		int headerHeight = 0;

		if (!fullScreen) {
			// With the command bar shown the overview is drawn from its row 14, and the layers are
			// shifted up by the same 14 rows, so the marker stays over the same overview pixels.
			adjust = 14;
		}

		if (mode == 1) {
			// In map mode the layers are drawn 12 rows lower, below the header, matching the map
			// drawn at y = 12.
			headerHeight = 12;
		}

		try {
			if (mode == 1) {
				// Copies the 128 by 116 window at the offsets to the screen just under the header;
				// anchor 0 counts as top-left.
				g.drawRegion(mapImage, offsetX, offsetY, viewWidth, viewHeight - 12, 0, 0, 12, 0);

				if (lastDescription == null) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, viewWidth, 12);
				}

				int coord[] = screenToMap(cursor.getRefPixelX() + offsetX, cursor.getRefPixelY() + offsetY);
				String description = lookup.describe(coord);

				// Repainting only on a change keeps the header text from being redrawn every
				// frame.
				if (!description.equals(lastDescription)) {
					lastDescription = description;

					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, viewWidth, 12);
					g.setColor(0x000000);
					// The text sits on the line y = 12.
					g.drawString(abbreviate(description), 2, 12, Graphics.BOTTOM | Graphics.LEFT);
				}

				g.setColor(0);
				g.drawLine(0, 12, viewWidth, 12);
			} else {
				g.drawRegion(overviewImage, 0, adjust, viewWidth, viewHeight - adjust, 0, 0, 0, 0);
			}
		} catch (Exception e) {
		}

		layers.paint(g, 0, -1 * adjust + headerHeight);

		if (fullScreen) {
			g.drawImage(fullScreenIcon, 114, 112, Graphics.TOP | Graphics.LEFT);
		}

		flushGraphics();
	}

	/**
	 * Shortens the first word of the description to its initial.
	 */
	private String abbreviate(String description) {
		// Example: "Piazza Duomo" gives "P. " plus " Duomo", that is "P.  Duomo" with the space
		// kept; "Roma", having no space, gives "R. ". An empty description makes substring(0, 1)
		// throw, which paintView's catch absorbs.
		String abbreviated = description.substring(0, 1) + ". ";
		int start = 1;

		for (; start < description.length() && description.charAt(start) != ' '; start++) {
		}

		abbreviated = abbreviated + description.substring(start, description.length());
		return abbreviated;
	}

	/**
	 * Draws the category icons on the map and stores the screen bounds of each place.
	 */
	private void drawCategoryIcons(Image map) {
		Graphics g = map.getGraphics();

		// Without layers nothing is drawn and no hit boxes are set.
		if (mapData.layers == null) {
			return;
		}

		for (int k = 0; k < mapData.layers.size(); k++) {
			PoiGroup group = (PoiGroup) mapData.layers.elementAt(k);
			Image icon;

			try {
				icon = Image.createImage("/category/" + group.categoryId + ".png");
			} catch (Exception e) {
				// An icon that fails to load ends the whole pass: this and later groups get no
				// icons or hit boxes here.
				return;
			}

			for (int h = 0; h < group.pois.size(); h++) {
				Poi place = (Poi) group.pois.elementAt(h);
				int coord[] = mapToScreen(place.lat, place.lon);

				// Hit box in map-image pixels.
				// Example: a 16x16 icon at (100,50) covers 92..108 by 42..58.
				place.hitLeft = coord[0] - icon.getWidth() / 2;
				place.hitTop = coord[1] - icon.getHeight() / 2;
				place.hitRight = coord[0] + icon.getWidth() / 2;
				place.hitBottom = coord[1] + icon.getHeight() / 2;

				g.drawImage(icon, coord[0], coord[1], Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws a coloured dot for each place on the overview image.
	 */
	private void drawCategoryDots(Image overview) {
		Graphics g = overview.getGraphics();

		if (mapData.layers == null) {
			return;
		}

		for (int k = 0; k < mapData.layers.size(); k++) {
			PoiGroup group = (PoiGroup) mapData.layers.elementAt(k);

			for (int h = 0; h < group.pois.size(); h++) {
				Poi place = (Poi) group.pois.elementAt(h);

				int coord[] = mapToScreen(place.lat, place.lon);

				// Colour per category id; unlisted ids use white.
				switch (group.categoryId) {
				case 7380:
					g.setColor(0x8000);
					break;

				case 7314:
					g.setColor(0x800000);
					break;

				case 7321:
					g.setColor(0xffffff);
					break;
					
				case 7315:
					g.setColor(0xff0000);
					break;
				
				case 7317:
					g.setColor(0xa06000);
					break;

				case 7383:
					g.setColor(0xffbd00);
					break;

				case 7395:
					g.setColor(0xc2bebf);
					break;

				case 9122:
					g.setColor(0xe7ff8c);
					break;
					
  			case 9120:
	  			g.setColor(0xdeefff);
		  		break;

				default:
					g.setColor(0xffffff);
					break;
				}

				// Overview pixels are half the map's: a place at map (100,50) gets a 5 by 5 square
				// from (48,23), centred on (50,25).
				g.fillRect(coord[0] / 2 - 2, coord[1] / 2 - 2, 5, 5);
				g.setColor(0x575454);
				g.drawRect(coord[0] / 2 - 2, coord[1] / 2 - 2, 5, 5);
			}
		}
	}

	/**
	 * Spostare a sinistra del cursore
	 */
	private void panLeft() {
		if (mode == 0) {
			// Moves only if the marker's x stays at 0 or more after the step.
			if (marker.getRefPixelX() - MarkerSprite.stepSize >= 0) {
				marker.moveInDirection(3);
			}
		} else {
			// top-left corner of the cursor in map coordinates
			int left = cursor.getRefPixelX() + offsetX - (CursorSprite.cursorWidth / 2 + 1);
			int top = cursor.getRefPixelY() + offsetY - (CursorSprite.cursorHeight / 2 + 1);

			// Within one step of the map's left side the cursor stays put, shows the plain frame
			// and sets the left bit, so the next left press jumps. The += acts as setting the bit,
			// since handleKeys calls this only while the bit is clear.
			if (left <= CursorSprite.stepSize) {
				cursor.setDirectionFrame(4);
				edgeFlags += 1;
			}
			// cursor at the edge of the view: scroll the view
			else if (left - offsetX <= CursorSprite.stepSize) {
				// The view scrolls instead, so the cursor keeps its screen place while its map
				// position moves a step; newLeft + 10 is the new centre tested for a place. The
				// arrow frame shows the view can scroll further left.
				int newLeft = left - CursorSprite.stepSize;

				if (findPlaceAt(newLeft + (CursorSprite.cursorWidth / 2 + 1), top + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newLeft <= CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					cursor.setDirectionFrame(3);
				}
				shiftView(3, CursorSprite.stepSize);
			} else {
				// Otherwise the cursor itself moves: frame 5 over a place, plain near any map
				// edge, an arrow toward a view edge it is close to, else plain. Example: reference
				// x 64 with offsetX 0 gives left 54, well inside, so the cursor moves to x 60.
				cursor.moveStep(3);
				
				int newLeft = left - CursorSprite.stepSize;

				if (findPlaceAt(newLeft + (CursorSprite.cursorWidth / 2 + 1), top + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newLeft <= CursorSprite.stepSize || top <= CursorSprite.stepSize || top
						+ CursorSprite.cursorHeight >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					if (newLeft - offsetX <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(3);
					} else if (top - offsetY <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(0);
					} else if (top - offsetY + CursorSprite.cursorHeight >= viewHeight - CursorSprite.stepSize) {
						cursor.setDirectionFrame(2);
					} else {
						cursor.setDirectionFrame(4);
					}
				}
			}
		}
	}

	/**
	 * Spostare a destra del cursore
	 */
	private void panRight() {
		if (mode == 0) {
			// The marker's frame is half the 128 by 116 map-mode window. The
			// marker's reference pixel stands for the window's top-left corner.
			if (marker.getRefPixelX() + MarkerSprite.frameWidth + MarkerSprite.stepSize <= viewWidth) {
				marker.moveInDirection(1);
			}
		} else {
			int left = cursor.getRefPixelX() + offsetX - (CursorSprite.cursorWidth / 2 + 1);
			int top = cursor.getRefPixelY() + offsetY - (CursorSprite.cursorHeight / 2 + 1);

			// Right map edge: the cursor's right side, left + 19, within one step of 256 sets the
			// right bit, e.g. left 233 gives 252.
			if (left + CursorSprite.cursorWidth >= 256 - CursorSprite.stepSize) {
				cursor.setDirectionFrame(4);
				edgeFlags += 2;
			}
			// cursor at the edge of the view: scroll the view
			else if (left - offsetX + CursorSprite.cursorWidth >= viewWidth - CursorSprite.stepSize) {
				int newLeft = left + CursorSprite.stepSize;

				if (findPlaceAt(newLeft + (CursorSprite.cursorWidth / 2 + 1), top + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newLeft + CursorSprite.cursorWidth >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					cursor.setDirectionFrame(1);
				}
				shiftView(1, CursorSprite.stepSize);
			} else {
				cursor.moveStep(1);
				
				int newLeft = left + CursorSprite.stepSize;

				if (findPlaceAt(newLeft + (CursorSprite.cursorWidth / 2 + 1), top + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newLeft + CursorSprite.cursorWidth >= 256 - CursorSprite.stepSize || 
						top <= CursorSprite.stepSize || top + CursorSprite.cursorHeight >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					// This test looks one step beyond the new position.
					if (newLeft + CursorSprite.stepSize - offsetX + CursorSprite.cursorWidth >= viewWidth - CursorSprite.stepSize) {
						cursor.setDirectionFrame(1);
					} else if (top - offsetY <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(0);
					} else if (top - offsetY + CursorSprite.cursorHeight >= viewHeight - CursorSprite.stepSize) {
						cursor.setDirectionFrame(2);
					} else {
						cursor.setDirectionFrame(4);
					}
				}
			}
		}
	}

	/**
	 * Spostare in alto il cursore
	 */
	private void panUp() {
		if (mode == 0) {
			if (marker.getRefPixelY() - MarkerSprite.stepSize >= 0) {
				marker.moveInDirection(0);
			}
		} else {
			int left = cursor.getRefPixelX() + offsetX - (CursorSprite.cursorWidth / 2 + 1);
			int top = cursor.getRefPixelY() + offsetY - (CursorSprite.cursorHeight / 2 + 1);

			// Top map edge sets bit 0x4, mirroring panLeft.
			if (top <= CursorSprite.stepSize) {
				cursor.setDirectionFrame(4);
				edgeFlags += 4;
			}
			// cursor at the edge of the view: scroll the view
			else if (top - offsetY <= CursorSprite.stepSize) {
				int newTop = top - CursorSprite.stepSize;

				if (findPlaceAt(left + (CursorSprite.cursorWidth / 2 + 1), newTop + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newTop <= CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					cursor.setDirectionFrame(0);
				}
				shiftView(0, CursorSprite.stepSize);
			} else {
				cursor.moveStep(0);
				
				int newTop = top - CursorSprite.stepSize;

				if (findPlaceAt(left + (CursorSprite.cursorWidth / 2 + 1), newTop + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newTop <= CursorSprite.stepSize || left <= CursorSprite.stepSize || 
						left + CursorSprite.cursorWidth >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					if (newTop - offsetY <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(0);
					} else if (left - offsetX <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(3);
					} else if (left - offsetX + CursorSprite.cursorWidth >= viewWidth - CursorSprite.stepSize) {
						cursor.setDirectionFrame(1);
					} else {
						cursor.setDirectionFrame(4);
					}
				}
			}
		}
	}

	/**
	 * Spostare in basso il cursore
	 */
	private void panDown() {
		if (mode == 0) {
			// Mirrors panRight's check against the 128-pixel overview height.
			if (marker.getRefPixelY() + MarkerSprite.frameHeight + MarkerSprite.stepSize <= viewHeight) {
				marker.moveInDirection(2);
			}
		} else {
			int left = cursor.getRefPixelX() + offsetX - (CursorSprite.cursorWidth / 2 + 1);
			int top = cursor.getRefPixelY() + offsetY - (CursorSprite.cursorHeight / 2 + 1);

			// Bottom map edge: the cursor's bottom within one step of 256 sets bit 0x8.
			if (top + CursorSprite.cursorHeight >= 256 - CursorSprite.stepSize) {
				cursor.setDirectionFrame(4);
				edgeFlags += 8;
			}
			// cursor at the edge of the view: scroll the view
			else if (top - offsetY + CursorSprite.cursorHeight >= viewHeight - CursorSprite.stepSize - 12) {
				int newTop = top + CursorSprite.stepSize;

				if (findPlaceAt(left + (CursorSprite.cursorWidth / 2 + 1), newTop + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newTop + CursorSprite.cursorHeight >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					cursor.setDirectionFrame(2);
				}
				shiftView(2, CursorSprite.stepSize);
			} else {
				cursor.moveStep(2);
        
				int newTop = top + CursorSprite.stepSize;

				if (findPlaceAt(left + (CursorSprite.cursorWidth / 2 + 1), newTop + (CursorSprite.cursorHeight / 2 + 1)) != null) {
					cursor.setDirectionFrame(5);
				} else if (newTop + CursorSprite.cursorHeight >= 256 - CursorSprite.stepSize || 
						left <= CursorSprite.stepSize || left + CursorSprite.cursorWidth >= 256 - CursorSprite.stepSize) {
					cursor.setDirectionFrame(4);
				} else {
					if (newTop - offsetY + CursorSprite.cursorHeight >= viewHeight - CursorSprite.stepSize - 12) {
						cursor.setDirectionFrame(2);
					} else if (left - offsetX <= CursorSprite.stepSize) {
						cursor.setDirectionFrame(3);
					} else if (left - offsetX + CursorSprite.cursorWidth >= viewWidth - CursorSprite.stepSize) {
						cursor.setDirectionFrame(1);
					} else {
						cursor.setDirectionFrame(4);
					}
				}
			}
		}
	}

	/**
	 * Returns the first place, in layer then list order, whose hit box strictly contains the
	 * map-image point; a point on the border, such as x 92 for a box from 92, misses. In overview
	 * mode no place is found.
	 */
	private Poi findPlaceAt(int x, int y) {
		if (mode == 0) {
			return null;
		}

		if (mapData != null && mapData.layers != null) {
			for (int k = 0; k < mapData.layers.size(); k++) {
				PoiGroup group = (PoiGroup) mapData.layers.elementAt(k);
				Vector pois = group.pois;

				for (int h = 0; h < pois.size(); h++) {
					Poi place = (Poi) pois.elementAt(h);
					if (place.hitLeft < x && x < place.hitRight && place.hitTop < y && y < place.hitBottom) {
						return place;
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Inverse of mapToScreen with integer division: with tlLon 1000, brLon 1256 and a 256-pixel
	 * image, x 128 gives longitude 1128. y counts down while latitude grows upward, so y 192 with
	 * brLat 2000 and tlLat 2256 gives 2064. Without metadata it returns (0,0).
	 */
	public int[] screenToMap(int x, int y) {
		int[] coord = new int[2];

		if (mapData != null) {
			int latSpan = mapData.tlLat - mapData.brLat;
			int lonSpan = mapData.brLon - mapData.tlLon;

			coord[0] = mapData.tlLon + x * lonSpan / mapImage.getWidth();
			coord[1] = mapData.brLat + (mapImage.getHeight() - y) * latSpan / mapImage.getHeight();
		} else {
			coord[0] = 0;
			coord[1] = 0;
		}

		return coord;
	}

	/**
	 * Maps a position to map-image pixels: longitude 1128 and latitude 2064, with the bounds
	 * above, give (128,192). Without metadata it returns (-1,-1).
	 */
	public int[] mapToScreen(int latitude, int longitude) {
		int[] coord = new int[2];

		if (mapData != null) {
			int latSpan = mapData.tlLat - mapData.brLat;
			int lonSpan = mapData.brLon - mapData.tlLon;

			coord[0] = (longitude - mapData.tlLon) * mapImage.getWidth() / lonSpan;
			coord[1] = mapImage.getHeight() - (latitude - mapData.brLat) * mapImage.getHeight() / latSpan;
		} else {
			coord[0] = -1;
			coord[1] = -1;
		}

		return coord;
	}

	/**
	 * Targets the centre of the equally sized neighbouring map past the edge that was hit. One
	 * coordinate stays at this map's midpoint and the other moves half a span beyond the edge.
	 * Example: tlLon 1000, brLon 1256 gives a left jump to longitude 872, the centre of 744..1000.
	 * handleKeys leaves only the bit of the edge pushed past in edgeFlags, so that a corner's other
	 * edge does not pick the branch.
	 */
	private void jumpToEdge() {
		int latSpan = mapData.tlLat - mapData.brLat;
		int lonSpan = mapData.brLon - mapData.tlLon;

		int latitude = 0;
		int longitude = 0;

		if (edgeFlags == 0x1) {
			latitude = mapData.tlLat - latSpan / 2;
			longitude = mapData.tlLon - lonSpan / 2;
		} else if (edgeFlags == 0x2) {
			latitude = mapData.brLat + latSpan / 2;
			longitude = mapData.brLon + lonSpan / 2;
		} else if (edgeFlags == 0x4) {
			latitude = mapData.tlLat + latSpan / 2;
			longitude = mapData.tlLon + lonSpan / 2;
		} else {
			latitude = mapData.brLat - latSpan / 2;
			longitude = mapData.brLon - lonSpan / 2;
		}

		// !canSave: the map is saved, so no question about keeping it comes before the download.
		midlet.openCoordinates(latitude, longitude, !canSave);
	}
}
