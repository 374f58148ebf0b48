/*
 * Builds the app's screen flow and connects the screens through NavigationListener callbacks.
 * onCreate sets the transition images and intro music, reads the music flag from preferences
 * (default on), and creates the five screens in switcher order: intro, mode, level, game, popup.
 * Intro leads to mode select, which loads that mode's saved progress into level select, which
 * starts the game. A finished game shows the win popup and saves the completed level. onStart
 * loads the button sound, onStop saves the music flag and releases the sound, and pause and resume
 * reach the game screen.
 */
package com.brarezo.netgardenlite;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.brarezo.library.MyFirstActivity;
import com.brarezo.library.NavigationListener;
import com.brarezo.library.Screen;
import com.brarezo.library.ScreenSwitcherCurtain;
import com.brarezo.library.SoundManager;

/**
 * 
 * Activité principale, initialisation des écrans, gestion des scores, sauvegarde dans les préférences.
 * Redirection de certains évênements (pause, resume, etc...)
 */
public class NetGardenActivity extends MyFirstActivity {

    /**
     * Preference key for the music on/off flag shared by onCreate and onStop.
     */
    private static final String MUSIC_KEY = "Music";
    
    /**
     * These indices must match the order of the mScreens array built in onCreate, where the intro
     * is 0 and the popup is 4.
     */
    private static final int MODE_IDX = 1;
    private static final int LEVEL_IDX = 2;
    private static final int GAME_IDX = 3;
    
    private IntroScreen mIntroScreen;
    private ModeSelectScreen mModeSelect;
    private LevelSelectScreen mLevelSelect;
    private NetGameScreen mGame;
    private WinPopup mPopup;
    
    /**
     * Choices carried between listeners: the mode picks which progress to load, and the level is
     * passed to the game and later marked completed.
     */
    private int mMode;
    private int mLevel;
    
    // Son des boutons
    private int mButtonSnd;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMarket = Market.Android;

        // Les images de transition de droite/gauche
        ((ScreenSwitcherCurtain)mSwitcher).setTransitionImages(R.drawable.transition_gauche_ipad, R.drawable.transition_droite_ipad);
        
        // La musique d'intro
        mSwitcher.mIntroMusicRes = R.raw.jardin_magique;
        mSwitcher.mIntroMusicLoop = true;
        mSwitcher.mIntroMusic = getPreferences(MODE_PRIVATE).getBoolean(MUSIC_KEY, true);
        
        // Création des écrans
        mSwitcher.mScreens = new Screen[] {
            mIntroScreen = new IntroScreen(mSwitcher),
            mModeSelect = new ModeSelectScreen(mSwitcher),
            mLevelSelect = new LevelSelectScreen(mSwitcher),
            mGame = new NetGameScreen(mSwitcher),
            mPopup = new WinPopup(mSwitcher)
        };
        
        // Quelques liaisons
        mGame.setPopup(mPopup);
        // Applies the stored music flag so the sound button and the music state match from the
        // start.
        mModeSelect.setSound(mSwitcher.mIntroMusic);
        
        // Récupération des boutons de l'écran d'intro
        mIntroScreen.setListener(new NavigationListener() {
            @Override
            public void onButtonPressed(int index) {
                SoundManager.play(mButtonSnd);
                mSwitcher.switchScreen(MODE_IDX);
            }
            
            @Override
            public boolean onBack() {
                SoundManager.play(mButtonSnd);
                return true;
            }
        });
        
        // Récupération des boutons du choix de mode (dans l'ordre)
        mModeSelect.setListener(new NavigationListener() {
            @Override
            public void onButtonPressed(int index) {
                SoundManager.play(mButtonSnd);
                // -1 is the index ModeSelectScreen reports for its more-games button.
                if(index == -1) {
                    showMoreGames();
                    return;
                }
                mMode = index;
                // Progress is loaded for the chosen mode before switching, so the level screen
                // shows that mode's data.
                mLevelSelect.loadData(mMode, getPreferences(MODE_PRIVATE));
                mSwitcher.switchScreen(LEVEL_IDX);
            }
            
            @Override
            public boolean onBack() {
                SoundManager.play(mButtonSnd);
                return true;
            }
        });
        
        // Récupération des boutons du choix de niveau (dans l'ordre)
        mLevelSelect.setListener(new NavigationListener() {
            @Override
            public void onButtonPressed(int index) {
                SoundManager.play(mButtonSnd);
                // -2 is a special index from the level screen that opens the full-version page
                // instead of starting a level.
                if(index == -2) {
                    showFullVersion("com.brarezo.netgarden");
                    return;
                }
                // Hides any popup left from the previous game before the new level starts.
                mGame.hidePopup();
                mLevel = index;
                mGame.setLevel(mMode, mLevel);
                mSwitcher.switchScreen(GAME_IDX);
            }
            
            @Override
            public boolean onBack() {
                SoundManager.play(mButtonSnd);
                mSwitcher.switchScreen(MODE_IDX);
                return false;
            }
        });
        
        // Fin de partie sur l'écran de jeu
        mGame.setListener(new NavigationListener() {
            @Override
            public void onButtonPressed(int index) {
                SoundManager.play(mButtonSnd);
                // The index from the game is shown in the popup and recorded as the result for the
                // current level, and saved at once so it survives an exit.
                mPopup.display(index);
                mLevelSelect.setCompleted(mLevel, index);
                mLevelSelect.saveData(getPreferences(MODE_PRIVATE));
                mGame.showPopup();
            }

            @Override
            public boolean onBack() {
                SoundManager.play(mButtonSnd);
                mSwitcher.switchScreen(LEVEL_IDX);
                return false;
            }
        });
        
        // Récupération du bons sur l'écran de popup victoire
        mPopup.setListener(new NavigationListener() {
            @Override
            public void onButtonPressed(int index) {
                SoundManager.play(mButtonSnd);
                mPopup.hide();
            }

            @Override
            public boolean onBack() {
                SoundManager.play(mButtonSnd);
                mSwitcher.switchScreen(LEVEL_IDX);
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // The game is paused before the base class pauses and resumed only after the base class
        // has resumed.
        mGame.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGame.resume();
    }

    @Override
    protected void onStart() {
        // Loaded here and unloaded in onStop, so the button sound id is valid only while the
        // activity is started.
        super.onStart();
        // Les données spécifiques à cette activité
        mButtonSnd = SoundManager.load(getApplicationContext(), R.raw.bouton);
    }

    @Override
    protected void onStop() {
        // Mémorise les données spécifiques à cette activité
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
        // Saves the sound button's current state so the next onCreate restores it; commit writes
        // synchronously before the sound is unloaded.
        edit.putBoolean(MUSIC_KEY, mModeSelect.getSound());
        edit.commit();
        SoundManager.unload(mButtonSnd);
        super.onStop();
    }
}
