/*
 * Draws the scrolling tile map, the objects and units standing on it, and full-screen effects:
 * shake, flash, blink, blackout, letterbox curtains and falling streak particles. Tiles are
 * painted into an offscreen image that is one screen plus two cells wide and high, and this image
 * is used as a ring. render builds the image on first use, drawTiles repaints only the cell
 * columns and rows that scroll into view, and the visible window is copied out in up to four
 * clipped pieces where it wraps past the image edges. followTarget moves the model's camera target
 * toward a unit and recenters the view. Effect state lives in fields that resetEffects clears and
 * that the draw methods read every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

private BattleScreen model;
		/**
		 * When true and the game state is above 1, followTarget leaves the camera where it is.
		 */
		boolean dirty = true;
		
		/**
		 * Level indices whose screen is filled with solid blue before the tiles are drawn.
		 */
		private byte[] ownerTypes = {0, 1};
		private boolean skipDraw = false; 
		/**
		 * Last value read from model.statusField(2, 0, false); a change during a rebuild makes
		 * render re-read the target and offsets from viewRect.
		 */
		private int lastTile = -1;
	
		private static int lastOffsetX = 0;
		private static int lastOffsetY = 0;
	
		/**
		 * Scroll position in pixels, the negated viewRect[6] and viewRect[7]; drawTiles turns it
		 * into cell indices and ring-buffer positions.
		 */
		public static int offsetX = 0;
		public static int offsetY = 0;
		public static int lastX = 0;
		public static int lastY = 0;

		public final int cellWidth = 24;
		public final int cellHeight = 24;	
		
		/**
		 * Ring buffer of pre-drawn tiles; it is null until render runs while the game state is
		 * below 2, and null again after clearBuffer.
		 */
		private Image buffer = null;
		private Graphics bufferGraphics = null;
		
		private int bufferWidth = 0;
		private int bufferHeight = 0;
		
		public int targetX;
		public int targetY;
		
		short viewWidth = 0;
		short viewHeight = 0;
			
		/**
		 * Inclusive cell range, before clamping to the map, that the buffer currently holds; it is
		 * compared with the new range each frame to find the columns and rows to repaint.
		 */
		private static int cellStartX;
		private static int cellEndX;
		private static int cellStartY;
		private static int cellEndY;
		
		/**
		 * Set by resetEffects and clearBuffer; the next drawTiles then repaints the whole visible
		 * range instead of only the newly exposed edges.
		 */
		static boolean needsRebuild = true;
		/**
		 * Screen y at which the copied window starts; it is private and never assigned, so the
		 * window lands at screen y 0.
		 */
		private static int sourceY = 0;
	
    /**
     * The view width comes from the canvas and the view height from viewBounds[3]; both size the
     * ring buffer and every blit, so they must be set on the model before construction.
     */
    public MapRenderer(BattleScreen model) {
        super();

        this.model = model;
		
		viewWidth = (short) model.canvas.screenWidth;
		viewHeight = model.viewBounds[3];
    }

    /**
     * Also schedules a full buffer repaint; flashColor and flashPeriod keep their values but are
     * not read while flashing is false.
     */
    public void resetEffects() {
        needsRebuild = true;
        blinkTimer = 0;
        blackout = false;
        flashing = false;

        flashTimer = 0;
        shakeMask = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;

        curtainDown = false;
        curtainHeight = 0;
    }

			
	/**
	 * Aims one tile ahead of the unit in its facing direction (directionDeltas indexed by
	 * stateBytes[9], scaled by tile size) and moves model.targetX and targetY toward that point,
	 * axis by axis. Farther than two tiles away it steps by the full speed from bits 10 to 15 of
	 * statusBits; closer in, it steps by half that, clamped so it lands exactly. Example with 24
	 * px tiles and speed 8: 60 px away moves 8, 10 px away moves 4, 3 px away moves 3.
	 */
	public void followTarget(Unit u){
		if (model.gameState > 1) {
			if(dirty) return;
		}
        int dx;
        int dy;
		short oldX = (short)model.targetX;
		short oldY = (short)model.targetY;

        int speed = u.statusBits >> 10 & 0x3F;
        int halfSpeed = speed>>1;

        dx = halfSpeed;
        dy = halfSpeed;

        int targetPxX = u.stats[0] + model.directionDeltas[u.stateBytes[9]][0] * model.tileSizeXY[0];
	
        if (targetPxX > model.targetX) {
            if (targetPxX - model.targetX > model.tileSizeXY[0] * 2) {
                model.targetX += speed;
            } else if (dx > targetPxX - model.targetX) {
                model.targetX += (targetPxX - model.targetX);
            } else {
                model.targetX += dx;
            }
        } else if (targetPxX < model.targetX) {
            if (targetPxX - model.targetX < -model.tileSizeXY[0] * 2) {
                model.targetX -= speed;
            } else if (dx > model.targetX - targetPxX) {
                model.targetX -= (model.targetX - targetPxX);
            } else {
                model.targetX -= dx;
            }
        }

        int targetPxY = u.stats[1] + model.directionDeltas[u.stateBytes[9]][1] * model.tileSizeXY[1];
	
        if (targetPxY > model.targetY) {
            if (targetPxY - model.targetY > model.tileSizeXY[1] * 2) {
                model.targetY += speed;
            } else if (dy > targetPxY - model.targetY) {
                model.targetY += (targetPxY - model.targetY);
            } else {
                model.targetY += dy;
            }
        } else if (targetPxY < model.targetY) {
            if (targetPxY - model.targetY < -model.tileSizeXY[1] * 2) {
                model.targetY -= speed;
            } else if (dy > model.targetY - targetPxY) {
                model.targetY -= (model.targetY - targetPxY);
            } else {
                model.targetY -= dy;
            }
        }
            
	// update screen offsets		
		if (targetPxY != oldY || targetPxX != oldX) {
			// Recenters only when the aim point differs from the target held before this call; bit
			// 2 of dirtyFlags then marks the view for redraw.
			model.centerView((short)model.targetX, (short)model.targetY, false, false);
			model.dirtyFlags |= 2;
		}	
		
	}
	
	/**
	 * The next render recreates the buffer at the current view size and repaints it fully.
	 */
	void clearBuffer() {
		buffer = null;
		needsRebuild = true;
	}
	
	/**
	 * Reads the scroll position, creates the buffer if it is missing, draws the world, then
	 * restores the clip to the whole view for later drawing. From game state 2 on, no buffer is
	 * created, so nothing is drawn until one exists.
	 */
	public synchronized void render(Graphics g) {
		offsetX = -model.viewRect[6];
		offsetY = -model.viewRect[7];
		
		if(buffer == null && model.gameState < 2) {
			// The buffer is two cells larger than the view on each axis: a 176 px view gives (176
			// / 24 + 2) * 24 = 216 px.
			bufferWidth = ((viewWidth / cellWidth) + 2) * cellWidth;
			bufferHeight = ((viewHeight / cellHeight) + 2) * cellHeight;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
		if(buffer == null) return;
		
		// On a pending rebuild, a changed status tile re-reads the target and offsets; the offsets
		// are recorded in either case.
		if(needsRebuild) {			
			int tile = model.statusField(2, 0, false);
			if (lastTile != tile) {
				lastTile = tile;
				
				targetX = model.viewRect[8];
				targetY = model.viewRect[9];
				offsetX = -model.viewRect[6];
				offsetY = -model.viewRect[7];
			} 
			
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}		
		
		if(lastOffsetX != offsetX || lastOffsetY != offsetY) {
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
		}

		drawWorld(g);
		
		g.setClip(0, 0, viewWidth, viewHeight);
	}
	
	/**
	 * Copies the buffer rectangle whose top-left is (srcX, srcY) to screen (x, y). The clip limits
	 * drawing to the destination, and the whole image is placed so that the source corner lands
	 * there; anchor 0 is top-left in MIDP.
	 */
	private void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(buffer, x - srcX, y - srcY, 0);
	}
	
	public void drawWorld(Graphics g) {		
		drawTiles(g, offsetX, offsetY);
	}
	
	/**
	 * Outside game state 2, brings the ring buffer up to date and copies the visible window to g.
	 */
	private void drawTiles(Graphics g, int x, int y) {
		if(model.levelIndex == ownerTypes[0] || model.levelIndex == ownerTypes[1]) {
			g.setColor(0xFF);
			g.setClip(0, 0, model.canvas.screenWidth, model.canvas.screenHeight);
			g.fillRect(0, 0, model.canvas.screenWidth, model.canvas.screenHeight);
		}

		if (model.gameState == 2) return;

		// The inclusive range covers viewWidth / 24 + 2 cells, exactly the buffer's width in
		// cells, so no two cells in range share a buffer slot; rows work the same way.
		int startX = x / cellWidth;
		int endX = startX + (viewWidth / cellWidth) + 1;
		int startY = y / cellHeight;
		int endY = startY + (viewHeight / cellHeight) + 1;
		
		if(needsRebuild) {
			needsRebuild = false;
			drawTileRange(bufferGraphics, startX, startY, endX, endY);
			
			cellStartX = startX;
			cellStartY = startY;
			cellEndX = endX;
			cellEndY = endY;
		}
		
		// After a horizontal scroll, only the columns outside the old range are painted. Scrolling
		// right adds old end + 1 through the new end, and scrolling left adds the new start
		// through old start - 1. Example: moving from range 3..11 to 4..12 paints column 12 only.
		if(cellStartX != startX) {
			int start;
			int end;
			
			if(cellStartX < startX) {
				start = cellEndX + 1;
				end = endX;
			} else {
				start = startX;
				end = cellStartX - 1;
			}
			
			drawTileRange(bufferGraphics, start, startY, end, endY);
			
			cellStartX = startX;
			cellEndX = endX;
		}

		// Rows are handled the same way, over the new column range; cellStartX is already updated,
		// so a diagonal scroll paints the new columns first and then the new rows across them.
		if(cellStartY != startY) {
			int start;
			int end;
			
			if(cellStartY < startY) {
				start = cellEndY + 1;
				end = endY;
			} else {
				start = startY;
				end = cellStartY - 1;
			}
			
			drawTileRange(bufferGraphics, startX, start, endX, end);
			
			cellStartY = startY;
			cellEndY = endY;
		}
		
		// head is where the view's top-left edge falls inside the ring buffer, and tail is where
		// its far edge falls; a tail not above head means the view wraps past the buffer edge on
		// that axis. Example with a 216 px buffer and a 176 px view at x = 100: head is 100 and
		// tail is 60, so buffer columns 100..215 go to screen x 0..115 and columns 0..59 go to
		// screen x 116..175.
		int headWidth = x % bufferWidth;
		int headHeight = y % bufferHeight;
		int tailWidth = (x + viewWidth) % bufferWidth;
		int tailHeight = (y + viewHeight) % bufferHeight;
		
		if(tailWidth > headWidth) {

			if(tailHeight > headHeight) {
				drawBufferRegion(g, headWidth, headHeight, viewWidth, viewHeight, 0, sourceY);
				
			} else {
				drawBufferRegion(g, headWidth, headHeight, viewWidth, viewHeight - tailHeight, 0, sourceY);
				drawBufferRegion(g, headWidth, 0, viewWidth, tailHeight, 0, sourceY + viewHeight - tailHeight);
			}
			
		} else {
			
			if(tailHeight > headHeight) {
				drawBufferRegion(g, headWidth, headHeight, viewWidth - tailWidth, viewHeight, 0, sourceY);
				drawBufferRegion(g, 0, headHeight, tailWidth, viewHeight, viewWidth - tailWidth, sourceY);
				
			} else {
				// Wrapping on both axes needs four pieces, one for each corner region of the
				// buffer.
				drawBufferRegion(g, headWidth, headHeight, viewWidth - tailWidth, viewHeight - tailHeight, 0, sourceY);
				drawBufferRegion(g, headWidth, 0, viewWidth - tailWidth, tailHeight, 0, sourceY + viewHeight - tailHeight);
				
				drawBufferRegion(g, 0, headHeight, tailWidth, viewHeight - tailHeight, viewWidth - tailWidth, sourceY);
				drawBufferRegion(g, 0, 0, tailWidth, tailHeight, viewWidth - tailWidth, sourceY + viewHeight - tailHeight);
			}
		}
	}

	/**
	 * Paints the inclusive cell range, clamped to the map, into the ring buffer. Each cell goes to
	 * its map position modulo the buffer size, and the pen position wraps instead of recomputing
	 * the modulo.
	 */
	private void drawTileRange(Graphics g, int startX, int startY, int endX, int endY) {
		if(model.mapTiles == null) return;

		int tileIndex = 0, drawX;
		if (startY < 0) startY = 0;
		if (endY > model.mapTiles.length - 1) endY = model.mapTiles.length - 1;
		if (startX < 0) startX = 0;
		if (endX > model.mapTiles[0].length - 1) endX = model.mapTiles[0].length - 1;

		int drawY = (startY * cellHeight) % bufferHeight;
		for (int cy = startY; cy <= endY; cy++) {
			drawX = (startX * cellWidth) % bufferWidth;
			for (int cx = startX; cx <= endX; cx++) {
				// The tile field is the map word shifted by viewParams[1] and masked by
				// tileMasks[0] (the shift binds before &), then doubled, so field n uses
				// tileFlags[2n - 2]: field 3 gives index 6 and image 4. Field 0, or a field past
				// the table, gets a plain colour fill instead.
				tileIndex = model.mapTiles[cy][cx] >> model.viewParams[1] & model.tileMasks[0];
				tileIndex *= 2;

				if (tileIndex > 0 && tileIndex <= (model.tileFlags.length)) {
					model.canvas.drawImage(g, model.tileFlags[tileIndex - 2], //image
							drawX + cellWidth/2, //x
							drawY + cellHeight/2, // y
							null, 0, bufferWidth, bufferHeight);
				} else {
					g.setClip(drawX, drawY, cellWidth, cellHeight);

					// Level 34 fills empty cells with white; every other level uses black.
					if(model.levelIndex == 34) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0);
					}

					g.fillRect(drawX, drawY, cellWidth, cellHeight);
				}

				drawX += cellWidth;
				if (drawX >= bufferWidth) drawX -= bufferWidth;
			}

			drawY += cellHeight;
			if(drawY >= bufferHeight) drawY -= bufferHeight;
		}
	}	

    /**
     * Walks the visible cells in painter's order, drawing each cell's map object and then the
     * units from activeList that belong to it. Rows run from viewRect[3] through viewRect[5] + 2,
     * and within each row columns run from right to left. gridToScreen is given the first cell and
     * viewRect, and entries 0 and 1 of viewRect are read afterwards as its screen position.
     * Positions then advance by viewParams[6] and [7] per column and by viewParams[9] and [8] per
     * row.
     */
    public void drawEntities(Graphics g) {
        int endRow;
        int minCol;
        int rowY;
	
        if(model.mapTiles == null) return;

        int maxCol = model.viewRect[4];
	
        if (maxCol > model.mapTiles[0].length - 1) {
            maxCol = model.mapTiles[0].length - 1;
        }
        int startCol = maxCol;
        model.gridToScreen(maxCol, model.viewRect[3], model.viewRect);
        int rowX = model.viewRect[0] + model.viewRect[6];
        rowY = model.viewRect[1] + model.viewRect[7];
        int entityIndex = 0;
        int halfWidth = model.viewParams[10] >> 1;
        int halfHeight = model.viewParams[11] >> 1;
        int objectIndex = 0;
        int x = 0;
        int y = 0;

        int maxRow = model.viewRect[3];
        endRow = model.viewRect[5] + 3;
        minCol = model.viewRect[2] - 1;

        if (minCol < 0) {
          minCol = 0;
        }
        if (endRow > model.mapTiles.length) {
          endRow = model.mapTiles.length;
        }
        if (model.gameState < 2) {
            for (int row = maxRow; row < endRow; row++) {
                x = rowX;
                y = rowY;
                for (int col = startCol; col >= minCol; col--) {
                    boolean drawMapEntity = false;
                    boolean drawEntity = false;
                    // A cell is drawn only inside viewBounds widened by one cell to the left and
                    // right and by three cells at the bottom.
                    if (x + halfWidth > model.viewBounds[0] - cellWidth && y + halfHeight > model.viewBounds[1] && x - halfWidth < model.viewBounds[2] + cellWidth && y - halfHeight < model.viewBounds[3] + cellHeight*3) {
                        drawEntity = true;
                        drawMapEntity = true;
                        // The object field uses shift viewParams[2] and mask tileMasks[1]; 0 means
                        // no object, and n selects spawnTable[0][n - 1]. Objects are hidden during
                        // blackout and on even blink counts, which are the frames drawBlink
                        // whitens.
                        objectIndex = model.mapTiles[row][col] >> model.viewParams[2] & model.tileMasks[1];
			
                        if (objectIndex > 0 && !blackout && (blinkTimer == 0 || blinkTimer % 2 == 1)) {
                            model.canvas.drawSprite(g, model.canvas.unitSpawnPos[model.spawnTable[0][objectIndex-1]][0], x, y, model.statusWords[0] / 2, -1, model.viewBounds);
			
						}
					}
                    // activeList is read as sorted by row, then by column from high to low. A unit
                    // is painted at the first walked cell in its own row whose column is at or
                    // below its own, or at any later row. Units are consumed even when the cell is
                    // out of bounds, so they are skipped rather than drawn later, and units past
                    // the last walked cell are not painted.
                    while (entityIndex < model.activeList.size()) {
                        Unit entity = (Unit) model.activeList.elementAt(entityIndex);
                        if (entity.stateBytes[1] > row || entity.stateBytes[1] == row && entity.stateBytes[0] < col) {
                            break;
					}
                        if (drawEntity) {
                            entity.paint(g, model.viewBounds);
                        }
                        entityIndex++;
                    }
			
			
                    x -= model.viewParams[6];
                    y += model.viewParams[7];
                }
		
                rowX += model.viewParams[9];
                rowY += model.viewParams[8];
		
            }
	
        } else {
            // Outside the first two game states, the grid walk is skipped and every unit is
            // painted in list order.
            while (entityIndex < model.activeList.size()) {
                Unit entity = (Unit) model.activeList.elementAt(entityIndex);
                entity.paint(g, model.viewBounds);
               entityIndex++;
          }
	
          }


        // Game state 2 adds the preview unit when it is alive; other states add the focus unit
        // unless its stateBytes[7] is -1. Either is drawn last, on top of the map.
        if (model.gameState == 2) {
            if(model.previewUnit.alive)
            model.previewUnit.paint(g, model.viewBounds);
            }

          if (model.gameState != 2 && model.focusUnit.stateBytes[7] != -1 ) {
            model.focusUnit.paint(g, model.viewBounds);
          }
	}

    // Shake and flash state fields
    protected byte flashTimer;    // counts the number of frames to shake
    protected byte shakeMask;     // determines the offsets to randomize
    protected byte shakeOffsetX;  // x-direction shake
    protected byte shakeOffsetY;  // y-direction shake

    protected boolean flashing;   // if the screen is flashing
    protected byte flashColor;    // color of the flash
    protected int flashCounter;   // number of frames since the flash started
    protected byte flashPeriod;   // period between flashes

    protected byte blinkTimer;    // number of frames to blink
    protected boolean blackout;   // blackout enable flag

    protected boolean curtainDown;   // movie curtain enable flag
    protected short curtainHeight;   // height of the curtain

    /**
     * Called once per frame; counts flashTimer down and shifts the graphics origin by a random
     * offset, with x in -4..4 and y in -1..1 because Java remainders keep the sign of the
     * dividend. A set bit 0 or 1 of shakeMask keeps the previous x or y offset. translate is
     * relative to the current origin, so the shift adds to any translation already on g.
     */
    protected void applyShake(Graphics g) {
        // Do nothing if no shake frames remain
        if (flashTimer <= 0) {
            shakeMask = 0;
            return;
        }

        // Update shake time remaining
        if (flashTimer > 0) flashTimer--;

        // Pick a new x-offset unless the mask holds it
        if ((shakeMask & 1) == 0)
            shakeOffsetX = (byte) (model.random.nextInt() % 5);

        // Pick a new y-offset unless the mask holds it
        if ((shakeMask & 2) == 0)
            shakeOffsetY = (byte) (model.random.nextInt() % 2);

        // Reset the offsets once the shaking ends
        if (flashTimer <= 0) shakeOffsetY = shakeOffsetX = 0;

        g.translate(shakeOffsetX, shakeOffsetY);

    }

    /**
     * A positive time turns flashing on with that period and colour code and restarts the frame
     * count; zero or a negative time turns it off. flashPeriod is set here only with a positive
     * time, which keeps drawFlash's remainder off zero for flashes started here.
     */
    void startFlash(byte time, byte color) {

        if (time > 0) {
            flashing = true;
            flashCounter = 0;
            flashPeriod = time;
            flashColor = color;

        } else {
            flashing = false;
        }
    }

    /**
     * Each call counts one frame and fills the view on every flashPeriod-th frame, returning true
     * only then; with period 3, frames 3, 6 and 9 flash. Colour codes 0, 1 and 2 select red, white
     * and black; any other code fills with whatever colour g already holds.
     */
    boolean drawFlash(Graphics g) {
        if (flashing) {
            flashCounter++;
            if (flashCounter % flashPeriod == 0) {
                switch (flashColor) {
                    case 0:
                        g.setColor(0xff0000);
                        break;
                    case 2:
                        g.setColor(0x000000);
                        break;
                    case 1:
                        g.setColor(0xffffff);
                        break;
                    default:
                        break;
                }

                g.fillRect(0, 0, (int) viewWidth, (int) viewHeight);

                return true;
            }

        }

        return false;
    }

    /**
     * Whitens the view and returns true whenever blinkTimer is a positive even number; the timer
     * is only read here, never changed.
     */
    boolean drawBlink(Graphics g) {
        if (blinkTimer > 0) {
            // Draw the blink (only do it every two frames)
            if (blinkTimer % 2 == 0) {


                g.setColor(0xffffff);


                g.fillRect(0, 0, (int) viewWidth, (int) viewHeight);

                return true;
            }
        }
        return false;
    }

    boolean drawBlackout(Graphics g) {
        if (blackout) {
            g.setColor(0x000000);
            g.fillRect(0, 0, (int) viewWidth, (int) viewHeight);
            return true;
        }

        return false;
    }

    //curtains
    void drawCurtain(Graphics g) {
        if (curtainDown) {
            // Expand the curtain height until it reaches its share of the screen
            if (curtainHeight < model.canvas.screenHeight / (model.gameState < 2 ? 6 : 15)) {
                curtainHeight += 2;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, (int)viewWidth, curtainHeight + (model.gameState < 2 ? 0 : BattleScreen.topBarHeight));
            g.fillRect(0, model.canvas.screenHeight - curtainHeight - (model.gameState < 2 ? 0 : BattleScreen.bottomBarHeight), (int)viewWidth, curtainHeight);
        } else if(curtainHeight > 0) {
            curtainHeight -= 2;

            //Remove the curtain by pulling the height toward zero
            g.setColor(0x000000);
            g.fillRect(0, 0, (int)viewWidth, curtainHeight + (model.gameState < 2 ? 0 : BattleScreen.topBarHeight));
            g.fillRect(0, model.canvas.screenHeight - curtainHeight - (model.gameState < 2 ? 0 : BattleScreen.bottomBarHeight), (int)viewWidth, curtainHeight);
        }

    }
	
	/**
	 * Zero stops the particle effect and frees its arrays; any other value enables it, since
	 * drawParticles returns at once while needsRefresh is false.
	 */
	void setActive(int i1) {
		if (i1 == 0) {
			model.needsRefresh = false;
			releaseParticles();
			
		} else {
			model.needsRefresh = true;
		}
	}

// particle effects
	
	public static short[][] particlePositions;
	/**
	 * Particle arrays are static and shared by every renderer: each particle has an (x, y) pair,
	 * and its type indexes particleColors and sets its speed and streak length.
	 */
	public static byte[] particleTypes;
	public static int[] particleColors;
	public static int particleCount;
	/**
	 * Base step in pixels per frame; a particle of type t moves gravity - t on each axis.
	 */
	public static int gravity = 15;
	/**
	 * drawParticles rebuilds the arrays on its next call because particlePositions is null.
	 */
	public void releaseParticles() {
		particlePositions = null;
		particleTypes = null;
		particleColors = null;
	}
	
	/**
	 * Creates 50 particles scattered from x = 10 to twice the screen width and up to 80 px above
	 * the top edge, each with a random colour type.
	 */
	public void initParticles() {
		particleCount = 50;
		particleColors = new int[] {0xFFFFFF, 0xE8E8FF, 0xC7C8FF, 0x8CB3B3};
		particlePositions = new short[particleCount][2];
		particleTypes = new byte[particleCount];
		
		for(int i = 0; i < particleCount; i++) {
			particlePositions[i][0] = (short)model.randomRange(10, model.canvas.screenWidth*2);
			particlePositions[i][1] = (short)-model.randomRange(0, 80);
			particleTypes[i] = (byte)model.randomRange(0, particleColors.length - 1);
		}
	}
	
	 /**
	  * Moves each particle left and down by the same step; the expression reduces to gravity -
	  * type, so with gravity 15 a type 3 particle moves 12 px each way per frame. A particle that
	  * passes the bottom edge is placed back above the screen at a new random x.
	  */
	 public void updateParticles() {
		 int dx = 0;
		 
		 for(int i = 0; i < particleCount; i++) {
			 dx = particleTypes[i] + gravity - 2 * particleTypes[i];
			 
			 particlePositions[i][0] -= dx;
			 particlePositions[i][1] += dx;
			 
			 if(particlePositions[i][1] > model.canvas.screenHeight) {
				 particlePositions[i][0] = (short)model.randomRange(10, model.canvas.screenWidth*2);
				 particlePositions[i][1] = (short)-model.randomRange(0, 80);
			 }
		 }
	 }
	 
	 /**
	  * Runs only while setActive has enabled it and outside game state 2. It creates the particles
	  * on first use, advances them one frame and draws each one as a line toward the upper right.
	  * Example with gravity 15, a type 2 particle at (100, 50) draws to (117, 29).
	  */
	 public void drawParticles(Graphics g) {
		if (!model.needsRefresh || model.gameState == 2) return;

		 if(particlePositions == null) initParticles();
		 
		 updateParticles();
		 
		 int[][] offsets = null;
		 
		 for(int i = 0; i < particleCount; i++) {
			 int type = particleTypes[i];
			 int x = particlePositions[i][0];
			 int y = particlePositions[i][1];
			 g.setColor(particleColors[type]);
			 g.setClip(0, 0, model.canvas.screenWidth, model.canvas.screenHeight);
			 g.drawLine(x, y, x + particleTypes[i] + gravity, y - particleTypes[i] * 2 - gravity - particleTypes[i]);
		 }
	 }
	 		
	}
