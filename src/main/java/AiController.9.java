import javax.microedition.lcdui.Graphics;

// Spawns sprites for a stage, draws tiled panels, frames, captions and arrows,
// and steps the intro animation. Other members of this class are declared elsewhere, among them:
//   public byte columnCount
//   private void spendCost(int cost)
public final class AiController implements Renderable {

    private Actor player;
    public Level world;
    public String[] messages = new String[0];
    public byte direction2 = 1;
    public byte maxSpeed = 5;
    public boolean paused = false;
    public Camera camera;
    private Transition descBox;
    private String[] descTexts = new String[0];
    private char leadChar;
    private char followChar;
    public boolean blinking = false;
    public boolean countdownActive = false;
    public boolean alarmActive = false;
    public byte direction3;
    public byte mode = columnCount;
    private Font mainPack;
    private Font cornerImages;
    private Font endPack;
    public int centerX = 0;
    public int baseY = 0;
    public int listX = 0;
    public int listY = 0;
    private Font arrowImages2;
    public int bonus = 0;
    public int bonus2 = 0;
    public int direction;
    private void spawnSprites(Actor actor, int idx, byte variant, boolean reversed, int timer) {
        // Only one batch may exist: nothing is spawned while layer 4 still holds any actor.
        if(world.layers[4].length > 0) return;
        
        int originX = 0;
        int originY = 0;
        originX += actor.x + actor.sprite.anchorX(3);
        originY += actor.y + actor.sprite.anchorY(3);
        Actor spawned = null;
        int[][] positions = null;
        if(player.kind == 20) {
            // Positions are fixed point with 8 fractional bits, e.g. originX 100 becomes 25600;
            // this kind places three copies 88 pixels right of, left of and above the origin, and
            // spends no cost.
            positions = new int[][]{
                {
                    (originX + 88) << 8,
                    originY << 8
                },
                {
                    (originX - 88) << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    (originY - 88) << 8
                }
            };
        } else if(player.kind == 22) {
            // Three copies stacked on the origin, charged 4.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                }
            };
            this.spendCost(4);
        } else if(player.kind == 28) {
            // Two copies on the origin, with no cost spent.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                },
                {
                    originX << 8,
                    originY << 8
                }
            };
        } else {
            // Any other kind gets a single copy and is charged 1.
            positions = new int[][]{
                {
                    originX << 8,
                    originY << 8
                }
            };
            this.spendCost(1);
        }

        // Positions are used from the last down, so positions[0] is obtained and added last.
        for(int k = positions.length - 1; k >= 0; --k) {
            (spawned = world.pools[1].obtain()).setFixedPosition(positions[k][0], positions[k][1]);
            spawned.params[0] = idx;
            spawned.params[1] = 0;
            spawned.reversed = reversed;
            spawned.timer = (short)timer;
            // The origin is kept here in whole pixels, unlike the shifted position.
            spawned.params[3] = originX;
            spawned.params[4] = originY;
            spawned.variant = variant;
            spawned.setVelocity(0, 0);
            spawned.faction = actor.faction;
            world.addToLayer(4, spawned);
        }
    }
    /**
     * xLength counts rows and yLength counts columns of 16-pixel cells; sizes below 1 are clamped
     * to 1, so at least one tile is always drawn.
     */
    private static void drawTiles(Graphics graphics, Font pak, int xLength, int yLength, int xc, int yc) {
        int rows;
        if((rows = xLength) < 1) {
            rows = 1;
        }

        int cols;
        if((cols = yLength) < 1) {
            cols = 1;
        }

        // Each cell holds the image index in the high 16 bits and the draw transform in the low 16 bits
        int[][] tiles = new int[rows][cols];
        if(cols == 1 && rows > 1) {
            for(int row = 0; row < rows; ++row) {
                // For example 327686 is 5 << 16 | 6: image 5 drawn with transform 6.
                tiles[row][0] = 327686;
            }

            tiles[0][0] = 393222;
            tiles[rows - 1][0] = 393221;
        } else if(rows == 1 && cols > 1) {
            for(int col = 0; col < cols; ++col) {
                tiles[0][col] = 327680;
            }

            tiles[0][0] = 393216;
            tiles[0][cols - 1] = 393218;
        } else if(rows == 1 && cols == 1) {
            tiles[0][0] = 458752;
        } else if(rows > 1 && cols > 1) {
            int i;
            for(i = 0; i < rows; ++i) {
                for(int col = 0; col < cols; ++col) {
                    tiles[i][col] = 262144;
                }
            }

            // Corners, then edges, then the second and second-last side rows, then the middle
            // pieces are written in this order; later writes replace earlier ones, so reordering
            // changes which piece wins. With rows 4, both inner side rows take the rows >= 4
            // pieces.
            tiles[0][0] = 0;
            tiles[0][cols - 1] = 2;
            tiles[rows - 1][0] = 1;
            tiles[rows - 1][cols - 1] = 3;
            if(rows > 2) {
                for(i = 1; i < rows - 1; ++i) {
                    tiles[i][0] = 65542;
                    tiles[i][cols - 1] = 65541;
                }
            }

            if(cols > 2) {
                for(i = 1; i < cols - 1; ++i) {
                    tiles[0][i] = 65536;
                    tiles[rows - 1][i] = 65537;
                }
            }

            if(rows >= 4) {
                tiles[1][0] = 131078;
                tiles[1][cols - 1] = 131079;
                tiles[rows - 2][0] = 131076;
                tiles[rows - 2][cols - 1] = 131077;
            }

            if(cols >= 6) {
                // Odd widths use three middle pieces, e.g. cols 7 gives columns 2, 3 and 4; even
                // widths use two, e.g. cols 6 gives columns 2 and 3.
                i = cols >> 1;
                if(cols % 2 == 0) {
                    tiles[0][i - 1] = 131072;
                    tiles[0][i] = 131074;
                    tiles[rows - 1][i - 1] = 131073;
                    tiles[rows - 1][i] = 131075;
                } else {
                    tiles[0][i - 1] = 131072;
                    tiles[0][i + 1] = 131074;
                    tiles[0][i] = 196608;
                    tiles[rows - 1][i] = 196609;
                    tiles[rows - 1][i - 1] = 131073;
                    tiles[rows - 1][i + 1] = 131075;
                }
            }
        }

        // Cells are painted from the bottom-right back to the top-left, so where images overlap,
        // upper and left cells end up on top.
        for(int row = rows - 1; row >= 0; --row) {
            for(int col = cols - 1; col >= 0; --col) {
                int imageIndex = (tiles[row][col] & -65536) >> 16;
                int transform = tiles[row][col] & '\uffff';
                ArrayUtil.drawImage(graphics, pak.images[imageIndex], xc + col * 16, yc + row * 16, transform);
            }
        }

    }
    private void drawPanel(Graphics graphics, int xLength, int yLength, int xc, int yc, boolean noColor) {
        int rows;
        if((rows = xLength) < 1) {
            rows = 1;
        }

        int cols;
        if((cols = yLength) < 1) {
            cols = 1;
        }

        // With noColor false the panel is a flat filled rectangle with a one-pixel outline; only
        // noColor true draws the tiled frame from mainPack.
        if(!noColor) {
            ArrayUtil.fillRect(graphics, xc, yc, cols * 16, rows * 16, -15916489);
            ArrayUtil.drawRect(graphics, xc, yc, cols * 16, rows * 16, 1, -7602433);
        } else {
            // Each cell holds the image index in the high 16 bits and the draw transform in the low 16 bits
            int[][] tiles = new int[rows][cols];
            if(cols == 1 && rows > 1) {
                for(int row = 0; row < rows; ++row) {
                    tiles[row][0] = 327686;
                }

                tiles[0][0] = 393222;
                tiles[rows - 1][0] = 393221;
            } else if(rows == 1 && cols > 1) {
                for(int col = 0; col < cols; ++col) {
                    tiles[0][col] = 327680;
                }

                tiles[0][0] = 393216;
                tiles[0][cols - 1] = 393218;
            } else if(rows == 1 && cols == 1) {
                tiles[0][0] = 458752;
            } else if(rows > 1 && cols > 1) {
                int i;
                for(i = 0; i < rows; ++i) {
                    for(int col = 0; col < cols; ++col) {
                        tiles[i][col] = 262144;
                    }
                }

                tiles[0][0] = 0;
                tiles[0][cols - 1] = 2;
                tiles[rows - 1][0] = 1;
                tiles[rows - 1][cols - 1] = 3;
                if(rows > 2) {
                    for(i = 1; i < rows - 1; ++i) {
                        tiles[i][0] = 65542;
                        tiles[i][cols - 1] = 65541;
                    }
                }

                if(cols > 2) {
                    for(i = 1; i < cols - 1; ++i) {
                        tiles[0][i] = 65536;
                        tiles[rows - 1][i] = 65537;
                    }
                }

                if(rows >= 4) {
                    tiles[1][0] = 131078;
                    tiles[1][cols - 1] = 131079;
                    tiles[rows - 2][0] = 131076;
                    tiles[rows - 2][cols - 1] = 131077;
                }

                if(cols >= 6) {
                    i = cols >> 1;
                    if(cols % 2 == 0) {
                        tiles[0][i - 1] = 131072;
                        tiles[0][i] = 131074;
                        tiles[rows - 1][i - 1] = 131073;
                        tiles[rows - 1][i] = 131075;
                    } else {
                        tiles[0][i - 1] = 131072;
                        tiles[0][i + 1] = 131074;
                        tiles[0][i] = 196608;
                        tiles[rows - 1][i] = 196609;
                        tiles[rows - 1][i - 1] = 131073;
                        tiles[rows - 1][i + 1] = 131075;
                    }
                }
            }

            for(int row = rows - 1; row >= 0; --row) {
                for(int col = cols - 1; col >= 0; --col) {
                    int imageIndex = (tiles[row][col] & -65536) >> 16;
                    int transform = tiles[row][col] & '\uffff';

                    // A failed draw, including one made before mainPack is loaded, only skips that
                    // cell; the rest of the panel still draws.
                    try {
                        ArrayUtil.drawImage(graphics, mainPack.images[imageIndex], xc + col * 16, yc + row * 16, transform);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new StringBuffer().append("imgID=").append(imageIndex).toString();
                    }
                }
            }

        }
    }
    /**
     * align uses the Graphics anchor bits: 4, 1 and 8 put the left edge, centre or right edge at
     * xc; 16, 2 and 32 do the same vertically at yc. With no bit for an axis, that coordinate is
     * 0, not xc or yc.
     */
    private void drawAlignedPanel(Graphics graphics, int xLength, int yLength, int xc, int yc, int align, boolean noColor) {
        int left = 0;
        int top = 0;
        if((align & 4) != 0) {
            left = xc;
        } else if((align & 1) != 0) {
            // Width is yLength * 16; e.g. yLength 5 centred on xc 120 starts at 80.
            left = xc - (yLength << 4 >> 1);
        } else if((align & 8) != 0) {
            left = xc - (yLength << 4);
        }

        if((align & 16) != 0) {
            top = yc;
        } else if((align & 2) != 0) {
            top = yc - (xLength << 4 >> 1);
        } else if((align & 32) != 0) {
            top = yc - (xLength << 4);
        }

        this.drawPanel(graphics, xLength, yLength, left, top, noColor);
    }
    public static void drawAlignedTiles(Graphics graphics, Font pak, int xLength, int yLength, int xc, int yc, int align) {
        int left = 0;
        int top = 0;
        if((align & 4) != 0) {
            left = xc;
        } else if((align & 1) != 0) {
            left = xc - (yLength << 4 >> 1);
        } else if((align & 8) != 0) {
            left = xc - (yLength << 4);
        }

        if((align & 16) != 0) {
            top = yc;
        } else if((align & 2) != 0) {
            top = yc - (xLength << 4 >> 1);
        } else if((align & 32) != 0) {
            top = yc - (xLength << 4);
        }

        drawTiles(graphics, pak, xLength, yLength, left, top);
    }
    private void drawFrame(Graphics graphics, int start) {
        int cameraX = camera.x;
        int cameraY = camera.y;
        int frameWidth = camera.width;
        int frameHeight = camera.height;
        int tileWidth = endPack.images[3].getWidth();
        int tileHeight = endPack.images[3].getHeight();
        int topHeight = 0 + endPack.images[1].getHeight();
        int sideLength = 0;
        // The sides grow over the animation: none before start + 2, then 20 and 70 pixels, then
        // the full height down to the bottom cap.
        if(this.animStep == start + 2) {
            sideLength = 20;
        } else if(this.animStep == start + 3) {
            sideLength = 70;
        } else if(this.animStep > start + 3) {
            sideLength = frameHeight - endPack.images[0].getHeight() - topHeight;
        }

        // The extra row and column cover the remainder of the integer division, so the background
        // tile reaches the frame edges.
        int tileRows = (endPack.images[1].getHeight() + sideLength + endPack.images[0].getHeight()) / tileHeight + 1;
        int tileCols = frameWidth / tileWidth + 1;
        if(this.animStep >= start + 2) {
            for(int row = 0; row < tileRows; ++row) {
                for(int col = 0; col < tileCols; ++col) {
                    ArrayUtil.drawImage(graphics, endPack.images[3], cameraX + col * tileWidth, cameraY + 0 + row * tileHeight, 0);
                }
            }
        }

        ArrayUtil.drawImage(graphics, endPack.images[1], cameraX, cameraY + 0, 0);
        ArrayUtil.drawImage(graphics, endPack.images[1], cameraX + frameWidth - endPack.images[1].getWidth(), cameraY + 0, 2);
        int offset;
        if(this.animStep >= start + 2) {
            // One side image is drawn per pixel row, so this loop runs sideLength times per side.
            for(offset = topHeight; offset < topHeight + sideLength; ++offset) {
                ArrayUtil.drawImage(graphics, endPack.images[2], cameraX, cameraY + offset, 0);
                ArrayUtil.drawImage(graphics, endPack.images[2], cameraX + frameWidth - endPack.images[2].getWidth(), cameraY + offset, 2);
            }

            ArrayUtil.drawImage(graphics, endPack.images[0], cameraX, cameraY + topHeight + sideLength, 0);
            ArrayUtil.drawImage(graphics, endPack.images[0], cameraX + frameWidth - endPack.images[0].getWidth(), cameraY + topHeight + sideLength, 2);
        }

    }
    private void drawTextPanel(Graphics graphics, int start, int align) {
        int rows = 0;
        int cols = 0;
        // The panel grows from 2 by 2 through 2 by 3, then 2 and 3 rows at full width, to full
        // size; text is drawn only after start + 3.
        if(this.animStep == start + 0) {
            rows = 2;
            cols = 2;
        } else if(this.animStep == start + 1) {
            rows = 2;
            cols = 3;
        } else if(this.animStep == start + 2) {
            rows = 2;
            // The panel is one tile wider than the text box: a 224-wide box gives 15 columns, 240
            // pixels, leaving 8 pixels on each side when both are centred.
            cols = this.descBox.width / 16 + 1;
        } else if(this.animStep == start + 3) {
            rows = 3;
            cols = this.descBox.width / 16 + 1;
        } else if(this.animStep > start + 3) {
            rows = this.descBox.height / 16 + 1;
            cols = this.descBox.width / 16 + 1;
        }

        if(this.animStep >= start + 0) {
            int panelX = this.centerX;
            int panelY = this.baseY;
            this.drawAlignedPanel(graphics, rows, cols, panelX, panelY, align, true);
        }

        if(this.animStep > start + 3) {
            this.descBox.draw(graphics, this.listX, this.listY);
        }

    }
    private void drawCaption(Graphics graphics, int start, int end) {
        int rows = 0;
        int cols = 0;
        if(this.animStep == start + 0) {
            rows = 1;
            cols = 2;
            // The box cursor is reset to -1 on the first step of each caption.
            this.descBox.cursor = -1;
        } else if(this.animStep == start + 1) {
            rows = 1;
            cols = 4;
        } else if(this.animStep == start + 2) {
            rows = 1;
            cols = this.camera.width / 16;
        } else if(this.animStep == start + 2) {
            rows = 2;
            cols = this.camera.width / 16;
        } else if(this.animStep > start + 2 && this.animStep < end) {
            rows = 2;
            cols = this.camera.width / 16;
        } else if(this.animStep == end) {
            rows = 1;
            cols = 6;
        } else if(this.animStep == end + 1) {
            rows = 1;
            cols = 3;
        } else if(this.animStep == end + 2) {
            rows = 1;
            cols = 1;
        }

        if(this.animStep > start + 3 && this.animStep < end) {
            // leadChar 80 selects corner image 1, 66 or any other value image 0, and 65 draws no
            // corner.
            int cornerIndex = 0;
            if(this.leadChar == 80) {
                cornerIndex = 1;
            } else if(this.leadChar == 66) {
                cornerIndex = 0;
            } else if(this.leadChar == 65) {
                cornerIndex = 2;
            }

            if(cornerIndex != 2) {
                int cornerX = 0;
                int transform = 0;
                // followChar 82 mirrors the corner to the right edge; any other value keeps it at
                // the left.
                if(this.followChar == 76) {
                    cornerX = 0;
                    transform = 0;
                } else if(this.followChar == 82) {
                    cornerX = 0 + (GameData.screenWidth - this.cornerImages.images[cornerIndex].getWidth());
                    transform = 2;
                }

                // The corner's bottom sits 30 pixels above the bottom of the screen.
                int cornerY = 0 + (GameData.screenHeight - this.cornerImages.images[cornerIndex].getHeight()) - 32 + 2;
                ArrayUtil.drawImage(graphics, this.cornerImages.images[cornerIndex], cornerX, cornerY, transform);
            }
        }

        int panelX;
        if(this.animStep >= start + 0 && this.animStep < end + 2) {
            panelX = this.centerX;
            int panelY = this.baseY;
            // 33 anchors the caption's bottom edge at baseY, centred on centerX; it narrows to 6
            // and 3 columns at end and end + 1 and is not drawn from end + 2.
            this.drawAlignedPanel(graphics, rows, cols, panelX, panelY, 33, true);
        }

        if(this.animStep > start + 3 && this.animStep < end) {
            this.descBox.draw(graphics, this.listX, this.listY);
        }

    }
    private void drawArrows(Graphics graphics, int start) {
        int midX = this.camera.x + (this.camera.width >> 1);
        int arrowY = this.baseY - 28;
        int spread = 0;
        if(this.animStep == start + 1) {
            spread = 28;
        } else if(this.animStep == start + 2) {
            spread = 56;
        } else if(this.animStep == start + 3) {
            spread = 112;
        } else if(this.animStep >= start + 4) {
            // After the opening steps each arrow sits half the text box width plus 8 pixels from
            // the camera centre.
            spread = (this.descBox.width >> 1) + 8;
        }

        if(this.animStep >= start + 1) {
            // Highlight the arrow whose direction key is held
            int steer = (GameData.isKeyDown(16402)?-1:0) + (GameData.isKeyDown(32840)?1:0);
            if(steer < 0) {
                ArrayUtil.drawImage(graphics, this.arrowImages2.images[1], midX - spread, arrowY, 2);
            } else {
                ArrayUtil.drawImage(graphics, this.arrowImages2.images[0], midX - spread, arrowY, 2);
            }

            if(steer > 0) {
                // The right arrow starts 14 pixels left of the spread point; the left arrow is
                // mirrored at it.
                ArrayUtil.drawImage(graphics, this.arrowImages2.images[1], midX + spread - 14, arrowY, 0);
            } else {
                ArrayUtil.drawImage(graphics, this.arrowImages2.images[0], midX + spread - 14, arrowY, 0);
            }
        }

    }
    private int phase = 0;
    private int backgroundColor = -16777216;
    /**
     * Counts up while the box opens and down while it closes; the draw methods take every size
     * from it.
     */
    private int animStep = 0;
    /**
     * True while opening; set false once closing is requested, so advance then steps backward.
     */
    private boolean acceptInput = true;
    private void advance() {
        int value = 0;
        if(this.acceptInput) {
            ++this.animStep;
        } else {
            --this.animStep;
            // Stepping back below 2 ends the sequence: the box is dropped, state 4 is entered and
            // the background changes from opaque black to 0xFF111111.
            if(this.animStep < 2) {
                this.descBox = null;
                this.animStep = 0;
                GameData.changeState(4);
                this.alarmActive = true;
                this.phase = 0;
                this.backgroundColor = -15658735;
                return;
            }
        }

        if(this.animStep == 1) {
            ArrayUtil.openPack("/list.pak");
            this.mainPack = new Font();

            // mainPack ends up with eight images, indices 0 to 7, which covers every image index
            // the panel layout packs into its cells; the highest is 7.
            for(value = 2; value <= 6; ++value) {
                this.mainPack.add(ArrayUtil.loadImage(value));
            }

            this.mainPack.add(ArrayUtil.loadImage(25));
            this.mainPack.add(ArrayUtil.loadImage(26));
            this.mainPack.add(ArrayUtil.loadImage(27));
            // The texts come from the second-to-last pack entry, one per line; descTexts[0] is
            // shown first, so that entry must hold at least one line.
            this.descTexts = ArrayUtil.split(ArrayUtil.loadText(ArrayUtil.entries.length - 2), '\n');
            ArrayUtil.closePack();
            // value is reused here as the box width: 16 pixels of margin are removed and the rest
            // rounded down to whole 16-pixel tiles, e.g. a 240-wide camera gives 224.
            value = (this.camera.width - 16) / 16 * 16;
            int boxHeight = (this.camera.height - 16) / 16 * 16;
            this.centerX = this.camera.x + (this.camera.width >> 1);
            this.baseY = this.camera.y + (this.camera.height >> 1);
            this.descBox = new Transition(2, value, boxHeight, -1, -16777216, 0, 0);
            this.descBox.setText(this.descTexts[0]);
            this.listX = this.centerX - (this.descBox.width >> 1);
            this.listY = this.baseY - (this.descBox.height >> 1);
            this.acceptInput = true;
        } else {
            // A tap in a 20-pixel strip across the right half of the top edge starts closing, as
            // does key 1 or the text finishing.
            if(GameData.isTouched(0 + (GameData.screenWidth >> 1), 0, GameData.screenWidth >> 1, 20)) {
                value = 1;
            }

            if(GameData.isKeyPressed(1) || this.descBox.isFinished()) {
                value = 1;
            }

            if(value == 0) {
                return;
            }

            // Clamping to 5 caps the closing animation: each later call steps back one, so at most
            // four more calls bring the step below 2 and tear the box down.
            this.animStep = this.animStep > 5?5:this.animStep;
            this.acceptInput = false;
        }

    }
}
