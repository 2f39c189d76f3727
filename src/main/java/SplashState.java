/**
 * Shows a three-phase intro on a white background, timed by onUpdate's status counter. Phase 0
 * shows one centred image for 10 updates and phase 1 another for 30. Phase 2 fades in an animated
 * logo, lettering and a caption over 12 updates, then sets pendingStep 1 and calls advance, which
 * swaps in EndingState. Only action 20 is acted on, and it shuts the app down.
 */
public final class SplashState extends Scene {

    private int phase;

    protected final boolean onPopupOpened() {
        return true;
    }

    protected final boolean prepare() {
        int screenWidth = Blitter.getWidth();
        int screenHeight = Blitter.getHeight();
        Blitter.fillRect(0, 0, screenWidth, screenHeight, 0, 0xFFFFFF, 0);

        if (phase == 0 || phase == 1) {
            ImageData tile;

            if (phase == 0) {
                tile = TileMap.getTile(5003);
            } else {
                tile = TileMap.getTile(5004);
            }

            short imageWidth, imageHeight;

            imageWidth = tile.width;
            imageHeight = tile.height;
            Blitter.drawImage((screenWidth - imageWidth) / 2, (screenHeight - imageHeight) / 2,
                      imageWidth, imageHeight, tile, 0, 0, 1, 0, 0);
        } else {
            // The lettering tile is cut into five slices of these widths, 70 px in all, drawn left
            // to right.
            int[] clipWidths = {16, 16, 5, 17, 16};

            ImageData tile = TileMap.getTile(5000);

            // The logo tile holds 4 frames stacked vertically. Frame tick % 4 is read from source
            // y imageHeight * (tick % 4).
            short imageWidth, imageHeight = (short) (tile.height / 4);
            imageWidth = tile.width;

            int clipX = 0;

            // Centres the logo frame plus a 16 px band below it. With a 208 px screen and 40 px
            // frames, y is (208 - 40 - 16) / 2 = 76.
            int drawHeight = (screenHeight - imageHeight - 16) / 2;
            int drawWidth = 94;

            int tick = (status < 11) ? status : 11;
            // tick is capped at 11, so the fade runs (tick + 1) * 32 / 12: 2 at tick 0, 16 at tick
            // 5 and 32 from tick 11.
            int alpha = (tick + 1 << 5) / (11 + 1);

            int drawX = (screenWidth - drawWidth) / 2;
            int drawY = drawHeight;
            Blitter.drawImage(drawX, drawY,
                      imageWidth, imageHeight, tile,
                      0, imageHeight * (tick % 4), 9, alpha, 0);

            if (status >= 0) {
                drawX += imageWidth + 2;
                drawY += 4;

                tile = TileMap.getTile(5001);
                imageHeight = tile.height;
                clipX = 0;

                // Letters fade in one after another
                for (int index = 0; index < clipWidths.length && index <= status; ++index) {
                    // Each slice starts fading at status equal to its index and reaches full 32
                    // four updates later. For example, slice 1 at status 3 gets 2 * 32 / 4 = 16.
                    int alpha2 = (status - index << 5) / 4;
                    if (alpha2 > 32) {
                        alpha2 = 32;
                    }

                    int clipW = clipWidths[index];
                    Blitter.drawImage(drawX, drawY, clipW, imageHeight, tile, clipX, 0, 9, alpha2, 0);
                    clipX += clipW;
                    drawX += clipW;
                }
            }

            if (status >= 3) {
                // drawX has moved right by the total of the slice widths drawn, so subtracting
                // clipX brings the caption back to where the lettering began.
                int textX = drawX - clipX;
                int textY = drawY + (imageHeight + 2);

                tile = TileMap.getTile(5002);
                imageHeight = tile.height;
                imageWidth = tile.width;

                // The caption fades in from status 3 and reaches 32 at status 9, since (9 - 3) *
                // 32 / 6 = 32.
                int textAlpha = (status - 3 << 5) / 6;
                if (textAlpha > 32) {
                    textAlpha = 32;
                }

                Blitter.drawImage(textX, textY, imageWidth, imageHeight, tile, 0, 0, 9, textAlpha, 0);
            }
        }
        return true;
    }

    protected final boolean onUpdate() {
        status++;

        if (phase == 0) {
            if (status >= 10) {
                phase = 1;
                status = 0;
            }
        } else if (phase == 1) {
            if (status >= 30) {
                phase = 2;
                status = 0;
            }
        } else if (status >= 12) {
            pendingStep = 1;
            advance();
        }

        return true;
    }

    protected final boolean onKey(int type, int key) {
        // Only type 0 is handled, so a press that sends types 0 and 1 acts once.
        if (type == 0) {
            switch (key) {
                case 20:
                    CMainApp.instance.destroyApp(false);
                    CMainApp.instance.notifyDestroyed();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    protected final boolean onStart() {
        phase = 0;
        return true;
    }

    protected final boolean onTick() {
        return true;
    }

    protected final boolean advance() {
        switch (pendingStep) {
            case 1:
                // The splash gets its tick before EndingState replaces it. Returning false marks
                // that the scene was swapped.
                CMainApp.currentState.tick();
                CMainApp.currentState = new EndingState();
                CMainApp.currentState.reset();
                return false;
        }

        return true;
    }
}
