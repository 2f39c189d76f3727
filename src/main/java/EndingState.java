/**
 * Runs after the splash. onStart restarts the music if it is enabled and calls beginTransition.
 * Each onUpdate then advances the status frame counter, and prepare reads it to fade in a centred
 * image, pulse an enlarged copy of that image, animate a credit tile and blink a prompt, all above
 * a bottom-anchored background tile. A confirm press starts another transition. With pendingStep
 * 1, advance ticks this scene and replaces it with a new GameScene, and action 20 shuts the app
 * down.
 */
public final class EndingState extends Scene {
    protected final boolean onPopupOpened() {
        return true;
    }

    protected final boolean prepare() {
        int screenWidth = Blitter.getWidth();
        int screenHeight = Blitter.getHeight();
        ImageData tile = TileMap.getTile(5100);
        short imageWidth = tile.width;
        short imageHeight = tile.height;
        Blitter.drawImage((screenWidth - imageWidth) / 2, screenHeight - imageHeight, imageWidth, imageHeight,
                  tile, 0, 0, 0, 0, 0);

        int phase = status;
        tile = TileMap.getTile(6101);
        imageWidth = tile.width;
        imageHeight = tile.height;
        int imageX = (screenWidth - imageWidth) / 2;

        int alpha;
        // The image fades in over status 7 to 11 as (phase - 6) * 32 / 6, so status 9 gives 16. It
        // is 0 before that and 32 after.
        if (phase <= 6) {
            alpha = 0;
        } else if (phase < 12) {
            alpha = ((phase - 6) << 5) / 6;
        } else {
            alpha = 32;
        }
        Blitter.drawImage(imageX, 20, imageWidth, imageHeight, tile,
                  0, 0, 9, alpha, 0);

        // From status 17, a copy scaled by (32 + p) / 32, where p = (status - 16) % 16, is drawn
        // centred on the image. Its fade falls as it grows. For p = 8: scale is 40/32, fadeAlpha
        // is (16 - 8) * 32 / 16 = 16 and gradientAlpha is 24, and a 64 px wide image becomes 80
        // px, drawn 8 px further left.
        if (phase > 16) {
            int tick = phase - 16;
            int pulsePhase = tick % 16;

            int fadeAlpha = (16 - pulsePhase << 5) / 16;

            int gradientAlpha = 16 + ((pulsePhase << 5) / 32);

            int scale = 32 + pulsePhase;
            int scaledWidth = imageWidth * scale / 32;
            int scaledHeight = imageHeight * scale / 32;
            Blitter.drawImageScaled(imageX - (scaledWidth - imageWidth) / 2,
                      20 - (scaledHeight - imageHeight) / 2,
                      scaledWidth, scaledHeight, tile, 0, 0, imageWidth, imageHeight,
                      25, fadeAlpha, 0xffffff | gradientAlpha << 24);
        }

        int subPhase;
        int finalAlpha;
        if ((subPhase = status) >= 16) {
            ImageData creditTile = TileMap.getTile(5103);
            short creditWidth = creditTile.width;
            short creditHeight = creditTile.height;
            int creditX = (screenWidth - creditWidth) / 2;
            int creditY = screenHeight - creditHeight - 2;
            subPhase -= 16;
            int creditAlpha;
            // subPhase 0 to 6 ramps a black-tinted draw and 7 to 13 a white-tinted one. Each uses
            // n * 32 / 6 with n counting up from 0, so each reaches 32.
            if (subPhase <= 6) {
                creditAlpha = (subPhase << 5) / 6;
                Blitter.drawImage(creditX, creditY, creditWidth, creditHeight, creditTile,
                          0, 0, 17, 0, creditAlpha << 24);
            } else if (subPhase <= 13) {
                creditAlpha = subPhase - 6 - 1;
                creditAlpha = (creditAlpha << 5) / 6;
                Blitter.drawImage(creditX, creditY, creditWidth, creditHeight, creditTile,
                          0, 0, 17, 0, 0xffffff | (creditAlpha << 24));
            } else {
                // After that, a 20-step cycle draws the tile plainly for 16 steps and white-tinted
                // for 4. The tint (20 - f) * 32 / 4 gives 32, 24, 16 and 8 for f = 16 to 19.
                subPhase -= 13;
                finalAlpha = subPhase % 20;
                if (finalAlpha >= 16) {
                    creditAlpha = 20 - finalAlpha;
                    creditAlpha = (creditAlpha << 5) / 4;
                    Blitter.drawImage(creditX, creditY, creditWidth, creditHeight, creditTile,
                              0, 0, 17, 0, 0xffffff | (creditAlpha << 24));
                } else {
                    Blitter.drawImage(creditX, creditY, creditWidth, creditHeight, creditTile,
                              0, 0, 1, 0, 0);
                }
            }
        }

        // From status 24 the prompt blinks in 4-frame halves: (status - 24) / 4 & 1 is 0 for 24 to
        // 27 and 1 for 28 to 31. On a 208 px tall screen it sits at y = 208 * 3 / 5 + 10 = 134.
        if ((phase = status) >= 24) {
            tile = TileMap.getTile(6102);
            imageWidth = tile.width;
            imageHeight = tile.height;
            imageX = (screenWidth - imageWidth) / 2;
            int promptY = screenHeight * 3 / 5 + 10;

            // Blinking prompt
            if ((phase = (phase - 24) / 4 & 1) == 0) {
                Blitter.drawImage(imageX, promptY, imageWidth, imageHeight, tile,
                          0, 0, 1, 0, 0);
            }
        }

        return true;
    }

    protected final boolean onUpdate() {
        // status is the one frame counter that all of prepare's fades, pulses and blinks are
        // computed from.
        status++;
        return true;
    }

    protected final boolean onKey(int type, int key) {
        // Only type 0 is handled. keyPressed sends 0 and then 1 for the same press, so handling
        // both would react twice.
        if (type == 0) {
            switch (key) {
                case 13:
                case 21:
                    beginTransition(2, 4, 1, true);
                    break;
                case 20:
                    // destroyApp ticks and drops the current scene and releases resources before
                    // the MIDlet reports itself destroyed.
                    CMainApp.instance.destroyApp(false);
                    CMainApp.instance.notifyDestroyed();
                    break;
            }
        }

        return true;
    }

    protected final boolean onStart() {
        // The music starts here because GameCanvas.showNotify won't start it while SplashState is
        // current. A null player or a media error is ignored.
        try {
            if (CMainApp.instance.musicEnabled) {
                CMainApp.instance.bgmPlayer.start();
            }
        } catch (Exception e) {}

        beginTransition(1, 4, 0, true);
        return true;
    }

    protected final boolean onTick() {
        return true;
    }

    protected final boolean advance() {
        switch (pendingStep) {
            case 1:
                // The outgoing scene gets its tick before the swap. The method returns false after
                // the swap and true for any other pendingStep.
                CMainApp.currentState.tick();
                CMainApp.currentState = new GameScene();
                CMainApp.currentState.reset();
                return false;
        }
        return true;
    }
}
