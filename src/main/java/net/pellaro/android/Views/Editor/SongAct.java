/*
 * Drives the song editor screen, which shows song parts against time slots and plays the song by
 * walking those slots from a chosen start. The slots are paged into bars (compases) of
 * loopsByCompas slots each. Playback state lives in playFrom (the chosen start slot), playActual
 * (the slot now playing, -1 when idle) and playCount (the repeats done for that slot). The
 * player's pre- and post-completion callbacks advance this state and load the next source, while
 * playerLookAhead requests the next loop's file a moment after each start. Context menus on part
 * rows and slot images carry the user's choice through currentPart and currentColumn. Publishing
 * is a chain: doPrePublishRequest opens SongPublishAct, an OK result in onActivityResult saves the
 * bank, and the save listener then calls doPublishRequest.
 */
package net.pellaro.android.Views.Editor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSongPart;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMPPool;
import net.pellaro.android.Utils.MusicPlayerMPPoolGapless;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Common.HelpOverlay;
import net.pellaro.android.Views.Common.HelpTip;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SongAct extends CommonAct implements Task.TaskListener<Request>, App.OnCloneListener,
		MusicPlayer.OnPlayerStopListener, MusicPlayer.OnPlayerCompletitionListener {

	private SongPartListAdapter listPartsAdapter;
	private ListView listParts;
	private Button bCreate;
	private Button bMaster;
	private TextView textCompas;
	private ImageView bPrev;
	private ImageView bNext;

	// Estado de la secuencia
	private int currentPart;
	/**
	 * Zero-based time slot picked through a slot image's context menu, read later by the column
	 * items in onContextItemSelected.
	 */
	private int currentColumn;
	/**
	 * Index of the bar page on screen, from 0 to countCompas - 1; image i of the page stands for
	 * time slot i + currentCompas * loopsByCompas.
	 */
	private int currentCompas;
	/**
	 * One image per slot of the visible page; their tags hold -(i + 1), so onCreateContextMenu can
	 * tell them from rows with non-negative tags.
	 */
	private ImageView[] imagesFrom;
	/**
	 * Time slot playback starts from while playActual is -1; getBankToPlay, canSave and the
	 * highlight in updateImageFrom all read it.
	 */
	int playFrom = 0;
	/**
	 * Time slot now playing, or -1 when nothing plays; onResume, onPlayerStop, a slot click and
	 * the end of the song set it back to -1.
	 */
	int playActual = -1;
	/**
	 * How many times the current slot has finished playing; it is compared with the part's
	 * configured repeat count to decide when to move on.
	 */
	int playCount = 0;

	protected ModelBankSong bank;

	/**
	 * Slots per page and number of pages; init changes them to 16 and 3 on xlarge screens, so the
	 * grid holds 48 slots either way.
	 */
	protected int loopsByCompas = 8;
	int countCompas = 6;
	/**
	 * Holds the latest pre-publish or publish task.
	 */
	protected Task<Request> taskRequestPublish;
	/**
	 * Set once the publish screen returns OK, so prepareTask gives the following save a progress
	 * dialog that cannot be cancelled.
	 */
	boolean isPublishing = false;

	// TIPOS DE ANIMACIONES PARA EL CAMBIO DE COMPAS
	public static final int FROM_DOWN = 0;
	/**
	 * Animation choices for updateCompas; FROM_LEFT is used when moving forward a page, FROM_RIGHT
	 * when moving back, FROM_DOWN after column edits and on first display.
	 */
	public static final int FROM_LEFT = 1; // Siguiente
	public static final int FROM_RIGHT = 2; // Anterior

	/**
	 * First-use help for a new song; it is built only in init and is started or stopped on focus
	 * changes.
	 */
	HelpOverlay helpCreateNew;
	/**
	 * Milliseconds between a player start and the look-ahead request for the next loop.
	 */
	public static final long DELAY_NEXT_SONG = 1500;

	public ModelBankSong bank() {
		return this.bank;
	}

	/**
	 * Gives the properties dialog bound to this song.
	 */
	protected CommonPropertiesDialog createPropertiesDialog() {
		return new SongPropertiesDialog(this, bank);
	}

	// --------------------------------------------------------------
	// Overrides a AppActivity
	// --------------------------------------------------------------

	@Override
	protected void init() {
		// Without a song the app is restarted and nothing else is set up. Otherwise startInit runs
		// before the layout is set, and then the slot images, page arrows, new-loop button and
		// master button are wired. useCountdown is turned off before any of this, ahead of
		// super.init.
		useCountdown = false;
		this.bank = song();
		if (bank != null) {
			bank.startInit();
			setContentView(R.layout.song);
			super.init();

			// UI para xlarge devices.
			if (xlarge) {
				// Halving the pages and doubling the slots keeps 48 slots, since 6 × 8 becomes 3 ×
				// 16. This must happen before imagesFrom is sized below.
				countCompas /= 2; // 3
				loopsByCompas *= 2; // 16
			}

			listParts = (ListView) findViewById(R.id.ListParts);
			listParts.setDivider(null);
			listParts.setVerticalFadingEdgeEnabled(false);
			listParts.setVerticalScrollBarEnabled(true);
			listPartsAdapter = new SongPartListAdapter(this, song());
			listParts.setAdapter(listPartsAdapter);
			listParts.setItemsCanFocus(true);

			View.OnClickListener imageFromOnclick = new View.OnClickListener() {
				public void onClick(View v) {
					// The slot is found from the view id offset, so ImageFrom0 and the ids after
					// it must be consecutive. For example, the third image on page 1 with 8 slots
					// gives 1 * 8 + 2 = 10. Clicks on empty slots are ignored.
					int from = currentCompas * loopsByCompas + v.getId() - R.id.ImageFrom0;
					if (!bank.isEmptyTime(from)) {
						playActual = -1; // Esto cancela cualquier lectura previa
						playFrom = from;
						updateImageFrom(false);
						// While the song is playing, the player is stopped and started again, so
						// playback jumps to the new start slot at once.
						if (getPlayer().isPlaying()) {
							getPlayer().stop();
							saveOrPlay();
						}
					}
				}
			};
			imagesFrom = new ImageView[loopsByCompas];
			for (int i = 0; i < loopsByCompas; i++) {
				imagesFrom[i] = (ImageView) findViewById(R.id.ImageFrom0 + i);
				imagesFrom[i].setOnClickListener(imageFromOnclick);
				// Negative tags mark slot images for the context menu: image 0 gets -1 and image 7
				// gets -8.
				imagesFrom[i].setTag(new Integer((i + 1) * -1));
				registerForContextMenu(imagesFrom[i]);
			}

			textCompas = (TextView) findViewById(R.id.TextTime);
			bPrev = (ImageView) findViewById(R.id.ButtonPrev);
			bPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first page has no previous page, so there is no wrap-around.
					if (currentCompas > 0) {
						currentCompas--;
						updateCompas(FROM_RIGHT);
					}
				}
			});
			bNext = (ImageView) findViewById(R.id.ButtonNext);
			bNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Moves forward only while canAdvaceCompas holds, so empty pages after the
					// content are not reached this way.
					if (canAdvaceCompas()) {
						currentCompas++;
						updateCompas(FROM_LEFT);
					}
				}
			});

			bCreate = (Button) findViewById(R.id.ButtonNew);
			bCreate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Two limits guard a new loop: first the song's own capacity, then the feature
					// check on the loop count, which may decline without showing an error here.
					if (bank.canAddLoops()) {
						try {
							if (ModelFeatures.instance().controlTotal(SongAct.this, "song_loops", bank.getCountLoops())) {
								// Nuevo loop con nombre secuenciado
								String name = Util.nextNameNumber(song().getParts(), getString(R.string.loop));
								// The name comes from Util.nextNameNumber over the existing parts.
								// The list is then refreshed, and any waiting help tip is told
								// that a change happened.
								bank.createNewLoop(name);
								listPartsAdapter.notifyDataSetChanged();
								// Help
								if (helpCreateNew != null) {
									helpCreateNew.makeChange();
								}
								if (helpTutorial != null) {
									helpTutorial.makeChange();
								}
							}
						} catch (NullPointerException up) {
							// A NullPointerException raised on this path is shown as an error
							// message instead of ending the activity.
							Util.showError(SongAct.this, "Oops " + up.getMessage(), false);
						}
					} else {
						Util.showError(SongAct.this, R.string.song_loops_limit);
					}
				}
			});

			// Listener del master
			bMaster = (Button) findViewById(R.id.ButtonMaster);
			// Opens the master dialog for the whole song.
			bMaster.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SongMasterDialog dialog = new SongMasterDialog(SongAct.this, song());
					dialog.show();
				}
			});
			bMaster.setVisibility(View.VISIBLE);
			// Mostrar boton de master solamente para los motores nuevos.
			if (song().engineVersion < 2) {
				// Songs with an engineVersion below 2 get no master button.
				bMaster.setVisibility(View.GONE);
			}
			// Sin sliders para PlayType
			bPlayType.setVisibility(View.GONE);

			// Help songPanel
			if (isEnabled && !bank.isDemoSong() && !app().isTutorialMode() && bank.isNew()) {
				// Help, se crean varios tips en vez de uno grande para que los help mencionen otros partes de la
				// interfaz.
				HelpTip[] tips = { new HelpTip(-1, -1, 180, Gravity.TOP, Gravity.LEFT, 20, 70).setWaitChange(),
						new HelpTip(-1, -1, 180, Gravity.TOP, Gravity.LEFT, 30, 100).setWaitChange() };
				// Built only for an editable, new song that is neither a demo nor in tutorial
				// mode; onWindowFocusChanged decides when it shows.
				helpCreateNew = new HelpOverlay(this, tips);
			}
		} else {
			// No tiene sentido seguir sin bank, recreo la app.
			Util.restartApp(this);
			// Stops init here, so no view is looked up without a bank.
			return;
		}
	}

	/**
	 * Picks the gapless pool player when the settings report it available, otherwise the plain
	 * pool. Looping is turned off because SongAct moves from slot to slot itself, in the
	 * completion callbacks registered here.
	 */
	protected void createPlayer() {
		// Preferir el playerGapless cuando esta disponible
		if (ModelSettings.instance().isGaplessPlaybackAvailable()) {
			setPlayer(new MusicPlayerMPPoolGapless());
		} else {
			setPlayer(new MusicPlayerMPPool());
		}
		app().getPlayer().setLoop(false);
		app().getPlayer().setOnPlayerCompletitionListener(this);
	}

	protected void stopPlayer() {
		super.stopPlayer();
	}

	/**
	 * On regaining focus, the first-use help shows only while the new song is still empty, and the
	 * master button's clip indicator is refreshed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (helpCreateNew != null) {
				if (bank.isNew() && bank.isEmpty()) {
					helpCreateNew.start();
				} else {
					helpCreateNew.stop();
				}
			}
			// PENDIENTE: hacer el listener de update de vumeterMaster y evitar este update al menos que sea necesario.
			updateVumeterClip();
		}
	}

	/**
	 * Redraws the part list on return from another screen, such as the loop editor opened by
	 * editSongPart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		listPartsAdapter.notifyDataSetChanged();
		listParts.invalidate();
	}

	/**
	 * Background tasks for this activity are cancelled before the parent pauses, and the app's
	 * player is cleared afterwards; onResume builds a new one.
	 */
	@Override
	protected void onPause() {
		Task.cancelAll(this);
		super.onPause();

		// Elimino el player de la app
		app().setPlayer(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Playback position and repeat count are cleared because the player is rebuilt. createPlayer
	 * runs before the parent's onResume, and updatePlayerLength runs after both so that a player
	 * exists to receive the duration.
	 */
	@Override
	protected void onResume() {
		// Reseteos
		playActual = -1;
		playCount = 0;

		// Recreo el MusicPlayer
		createPlayer();
		super.onResume();
		updatePlayerLength();
	}

	@Override
	protected void onDestroy() {
		// Leaving the song screen ends tutorial mode whenever the app is still reachable.
		if (app() != null) {
			app().setTutorialMode(false);
		}
		super.onDestroy();
	}

	// --------------------------------------------------------------
	// Overrides a CommonAct
	// --------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two results are handled here: an imported loop, which is cloned into this song, and an
		// OK from the publish screen, which saves the bank and then publishes.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == App.ACT_IMPORT) {
			if (resultCode == RESULT_OK) {
				// Both extras default to -1, so a result missing either one is ignored.
				long id = data.getLongExtra("id", -1);
				int type = data.getIntExtra("unitType", -1);
				if (id >= 0 && type >= 0) {
					// Uses the same limits as the new-loop button; the clone arrives
					// asynchronously in onCloneFinished.
					if (bank.canAddLoops()) {
						if (ModelFeatures.instance().controlTotal(this, "song_loops",
								song().getCountLoops())) {
							// Automaticamente se le agrega el loop.
							app().cloneBank(this, this, id, type, song().getId());
						}
					} else {
						Util.showError(this, R.string.song_loops_limit);
					}
				}
			}
		}

		if (requestCode == App.ACT_SONG_PUBLISH) {
			if (resultCode == RESULT_OK) {
				// The flag makes prepareTask add a progress dialog that cannot be cancelled to the
				// save task.
				isPublishing = true;
				// Guardar el bank y publicar al terminar
				saveListener = new CommonAct.OnBankSaved() {

					// Runs once the save reaches this listener and starts the publish request, so
					// publishing from this path follows the save.
					@Override
					public boolean onBankSaved() {
						doPublishRequest();
						return false;
					}

				};
				// Starts the save; the listener set above then issues the publish request.
				saveBank(null);
			}
		}

	}

	/**
	 * Acts only while publishing and only if the parent has created taskRequest; it attaches a
	 * saving progress dialog that cannot be cancelled.
	 */
	protected void prepareTask() {
		if (isPublishing) {
			if (taskRequest != null) {
				ProgressDialog uploadProgress = new ProgressDialog(this);
				uploadProgress.setTitle(R.string.saving);
				uploadProgress.setCancelable(false);
				uploadProgress.setCanceledOnTouchOutside(false);
				taskRequest.setProgressDialog(uploadProgress, 0);
			}
		}
	}

	@Override
	protected void updateUI() {
		super.updateUI();

		// Deshabilitar todo lo que tenga que ver con cambios en el song
		if (!isEnabled) {
			// A read-only song loses the new-loop button; the effects button is hidden in every
			// case.
			bCreate.setVisibility(View.GONE);
		}
		bFx.setVisibility(View.GONE);

		// 0 is FROM_DOWN, so the page slides in from the top when the adapter's page differs from
		// currentCompas.
		updateCompas(0);

	}

	/** Blinking de los clip del Vumeter */
	protected void updateVumeterClip() {
		// The clip animation sits to the right of the master button only while the bank being
		// played reports clipping on its master vumeter. Otherwise only the master icon is set,
		// which also drops an earlier animation.
		AnimationDrawable animationClip = (AnimationDrawable) getResources().getDrawable(R.anim.clip_animation);
		ModelBank loop = getPlayingBank();
		if (loop != null && loop.vumeterMaster.isClip()) {
			// Clipping
			bMaster.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_ico_master),
					null, animationClip, null);
			// Starts the blink only if the drawable is visible and not already running.
			if (animationClip.isVisible() && !animationClip.isRunning())
				animationClip.start();
		} else {
			bMaster.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_ico_master),
					null, null, null);
		}
	}

	/** Llamado desde onResume() y updateCompas() */
	protected void updatePlayerLength() {
		// Sets the player's duration in milliseconds to one bar, from the song's bpm and beats per
		// bar. It does nothing until both the song and the player exist.
		if (song() != null && getPlayer() != null) {
			getPlayer().setDuration(
					(int) (1000 * Conversions.compassToSeconds(song().getBpm(), 4, song().getBeatsInBar())));
		}
	}

	/** Actualiza tambien las flechas de navegacion de compas. */
	protected void updateCompas(int from) {
		// The text, animation and adapter page change only when the adapter shows a different page
		// than currentCompas. Repeated calls for the same page therefore only refresh the arrows,
		// the counter and the images.
		if (listPartsAdapter.getCompas() != currentCompas) {
			// Numero del compas actual
			textCompas.setText(Integer.toString(currentCompas + 1));

			// Animacion solamente cuando hay cambios en el compas
			Animation anim1 = null;
			switch (from) {
			case FROM_DOWN:
				anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				break;
			case FROM_LEFT:
				anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left);
				break;
			case FROM_RIGHT:
				anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right);
				break;
			default:
				break;
			}
			listParts.startAnimation(anim1);

			// Mostrar la playlist con la animacion de transicion
			listPartsAdapter.setCompas(currentCompas);
			// setCompas tells the adapter which page to draw, and notifyDataSetChanged then
			// rebuilds the rows.
			listPartsAdapter.notifyDataSetChanged();

		}

		// Actualizar
		if (currentCompas > 0) {
			// The back arrow is active on any page after the first.
			bPrev.setEnabled(true);
			bPrev.setImageResource(R.drawable.btn_prev_on);
		} else {
			bPrev.setEnabled(false);
			bPrev.setImageResource(R.drawable.btn_prev_off);
		}

		// The forward arrow follows canAdvaceCompas, the same rule its click handler uses.
		if (canAdvaceCompas()) {
			bNext.setEnabled(true);
			bNext.setImageResource(R.drawable.btn_next_on);
		} else {
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.btn_next_off);
		}

		// Si hay solamente un compas en uso, se cierra el contador.
		if (getFilledCompases() <= 1) {
			// With one filled page or fewer, the bar counter is hidden. For example, an empty slot
			// 7 on page 0 with 8 slots gives 1.
			findViewById(R.id.LinearCompas).setVisibility(View.GONE);
		} else {
			findViewById(R.id.LinearCompas).setVisibility(View.VISIBLE);
		}

		// The bar length and slot highlights are refreshed on every call, whether or not the page
		// changed.
		updatePlayerLength();
		updateImageFrom(false);
	}

	/** Para resaltar el elemento de playFrom o actual */
	protected void updateImageFrom(boolean refreshCompas) {

		// Page that holds the playing slot; for example, playActual 19 with 8 slots is page 2.
		// When idle, -1 / 8 gives 0, but the range check below excludes that case.
		int playCompas = playActual / loopsByCompas;
		// Si hay un cambio de compas y la opcion de refreshCompas, hacerlo.
		if (playActual >= 0 && playActual < loopsByCompas * countCompas && playCompas != currentCompas
				&& refreshCompas) {
			// Follows playback to its page only when the caller asks. updateCompas then calls this
			// method back with false, so the calls do not loop.
			currentCompas = playCompas;
			updateCompas(FROM_LEFT);
		}

		// Actualizo los estados de los imagenes
		for (int i = 0; i < loopsByCompas; i++) {
			// Time slot of each image. The four branches pair the playing and start states: both,
			// playing only, start only, or neither.
			int time = i + loopsByCompas * currentCompas;
			if (time == playActual) {
				if (time == playFrom) {
					// overlap
					imagesFrom[i].setImageResource(R.drawable.song_from_on_actual);
				} else {
					// En reproduccion
					imagesFrom[i].setImageResource(R.drawable.song_from_off_actual);
				}
			} else {
				if (time == playFrom) {
					// Un play
					imagesFrom[i].setImageResource(R.drawable.song_from_on);
				} else {
					// Nada
					imagesFrom[i].setImageResource(R.drawable.song_from_off);
				}
			}
		}

		// Refresh de paneles
		refreshButtons();
		// The buttons and countdown are refreshed along with every highlight change.
		refreshCountdown();

	}

	/**
	 * Se puede avanzar al siguiente compas solamente si el ultimo beat de este compas tiene algo.
	 */
	protected boolean canAdvaceCompas() {
		// A next page is allowed only if one exists and the last slot of this page has content;
		// for example, page 0 with 8 slots checks slot 7.
		return currentCompas + 1 < countCompas
				&& !bank.isEmptyTime(loopsByCompas - 1 + currentCompas * loopsByCompas);
	}

	/**
	 * Cantidad de compases con contenido.
	 */
	protected int getFilledCompases() {
		// Scans the pages for the first one whose last slot is empty and returns its 1-based
		// count; for example, slot 7 filled and slot 15 empty give 2. When every page ends filled,
		// the result is countCompas * loopsByCompas, which also keeps the counter visible.
		for (int i = 0; i < countCompas; i++) {
			if (bank.isEmptyTime(loopsByCompas - 1 + loopsByCompas * i)) {
				return i + 1;
			}
		}
		return countCompas * loopsByCompas;
	}

	/**
	 * Plays the loop at the current slot, or at the start slot when idle.
	 */
	@Override
	protected ModelBank getBankToPlay() throws ExceptionLoops {
		int column = playActual;
		if (column == -1) {
			column = playFrom;
		}
		return bank.getActiveLoopAt(column);
	}

	/**
	 * Resolves the loop at the playing slot. It falls back to the start slot, and if both lookups
	 * throw, to the song bank itself.
	 */
	@Override
	public ModelBank getPlayingBank() {
		// Puede ser null si se usa al final
		ModelBank loop = bank;
		try {
			loop = bank.getActivePartAt(playActual).getLoop();
		} catch (ExceptionLoops up) {
			try {
				loop = bank.getActivePartAt(playFrom).getLoop();
			} catch (ExceptionLoops sorry) {
			}
		}
		return loop;
	}

	// --------------------------------------------------------------
	// Overrides a MusicPlayerListener
	// --------------------------------------------------------------

	public void onPlayerStop() {
		// Stopping ends the sequence, and the highlight refresh clears the playing mark from the
		// slot images.
		super.onPlayerStop();

		// Termino el ciclo
		playActual = -1;

		// Importante para desceleccionar los items de la lista
		updateImageFrom(false);
	}

	/** El cambio de cancion ocurre primero aca */
	public void onPlayerPreCompletition() {

		// Counts the finished pass first. If the part's repeat count cannot be read, max stays -1
		// and the slot advances at once. With max 2, the first pass gives playCount 1 and the slot
		// repeats; the second gives 2, advances playActual and resets the count.
		playCount++;

		// Obtengo el numero de veces configuradas para este segmento de color.
		int max = -1;
		try {
			max = bank.getActivePartAt(playActual).getTime(playActual);
		} catch (ExceptionLoops up) {
		}
		if (playCount >= max) {
			playActual++;
			playCount = 0;
		}

		// No setear un source null
		if (!bank.isEmptyTime(playActual)) {
			// The next source comes from the file cache, keyed by the bank's id and the player
			// mode. An ExceptionLoops here skips setSource.
			try {
				File file = fileCache.get(getBankToPlay().id, playerParams.getMode());
				getPlayer().setSource(file);
			} catch (ExceptionLoops up) {
			}
		} else {
			// Fin del song
			playActual = -1;
			// An empty next slot ends the song; playActual -1 tells onPlayerPostCompletition to
			// stop.
			updateImageFrom(false);
		}
	}

	/**
	 * Cuando esta la siguiente pista en cola
	 */
	public void onPlayerPostCompletition() {

		// While still playing, a player without gapless support is restarted through saveOrPlay.
		// With gapless, the queued source plays on, and only the highlights and the look-ahead are
		// renewed.
		if (playActual != -1) {
			// Restart cuando no pudo ser por gapless
			if (!ModelSettings.instance().isGaplessPlaybackAvailable()) {
				saveOrPlay(null, true);
			} else {
				preStartPlayer();
				postStartPlayer();
			}
		} else {
			// Solamente al finalizar el song.
			stopPlayer();

		}

		// true lets the page follow playback to the slot just reached.
		updateImageFrom(true);
	}

	/**
	 * An idle sequence begins at playFrom, and the page is moved to that slot when needed.
	 */
	public void preStartPlayer() {
		if (playActual == -1) {
			playActual = playFrom;
		}
		updateVumeterClip();
		updateImageFrom(true);
	}

	/** Cuando se puede crear la siguiente tarea */
	public void postStartPlayer() {
		// The look-ahead runs through a Handler on the calling thread after DELAY_NEXT_SONG, so
		// its request starts once the current loop is under way.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playerLookAhead();
			}
		}, DELAY_NEXT_SONG);
	}

	// --------------------------------------------------------------
	// Overrides CommonAct, centralizacion de Request y save.
	// --------------------------------------------------------------

	protected boolean canSave() {
		// The checks run in order and stop at the first failure with a toast: an empty song, an
		// empty name, then an empty start slot, before the parent's own checks.
		if (bank.isEmpty()) {
			Util.showToast(this, R.string.song_empty);
			return false;
		}
		if (bank().getName().length() == 0) {
			Util.showToast(this, R.string.bank_name_empty);
			return false;
		}
		// Ninguna parte esta seleccionada
		if (bank.isEmptyTime(playFrom)) {
			Util.showToast(this, R.string.song_play_empty);
			return false;
		}

		return super.canSave();
	}

	/** Obtiene la siguiente cancion en algun momento del playback. */
	private void playerLookAhead() {

		// Predicts the slot after the coming completion with the same rule as
		// onPlayerPreCompletition, one pass early. With max 2 and playCount 0 the slot stays the
		// same; with playCount 1, 1 + 1 >= 2, so next is playActual + 1. Any exception leaves max
		// at -1, which points to the next slot.
		int next = playActual; // currentPlayingTime
		// Obtengo el numero de veces configuradas para este segmento de color.
		int max = -1;
		try {
			max = bank.getActivePartAt(playActual).getTime(playActual);
		} catch (Exception up) {
		}

		// Ajuste si ya se termino de hacer N veces
		if (playCount + 1 >= max) {
			next++;
		}

		// Nothing is fetched when the slot stays the same or the next slot is empty. Otherwise a
		// request is made only if the loop has unsaved changes or its cached file is missing.
		if (next != playActual && !bank.isEmptyTime(next)) {
			// Cache miss, send request y guardar.
			try {
				ModelBankLoop loop = bank.getActiveLoopAt(next);
				File cache = fileCache.get(loop.id, playerParams.getMode());
				if (loop.isDirtyDepth() || cache == null) {
					// Hacer request (con thread secundario)
					doLoopAheadRequest(loop);
				}
			} catch (ExceptionLoops up) {
				// An error while resolving the loop is shown to the user and ends this look-ahead.
				Util.showError(this, up);
			}
		}

	}

	/** Carga el siguiente loop en un thread secundario. */
	private void doLoopAheadRequest(final ModelBankLoop loop) {

		// Skipped while any task of this activity is listed by Task.getAll, so it does not overlap
		// another request from this activity.
		if (Task.getAll(this).isEmpty()) {

			Task.TaskListener<File> callback = new Task.TaskListener<File>() {

				// Runs when the background call ends. Progress and the save layer are hidden and
				// app messages are handled first; then a failure is reported after
				// postSave(false), or on success the buttons are refreshed.
				public void onTaskFinished(Task<File> task) {
					// Updateo mi progress
					stopProgress();
					showLayerSave(false);
					layerSave.setVisibility(View.GONE);
					app().handleMessages(SongAct.this);

					if (task.failed()) {
						task.getError().printStackTrace();
						postSave(false);
						layerSave.setVisibility(View.GONE);
						Util.showError(SongAct.this, task.getError());

					} else {
						refreshButtons();
					}

				}

			};
			Task<File> taskFile = Task.getOrCreate(this, callback, 6);
			taskFile.run(this, new Callable<File>() {
				// Runs off the UI thread and sends the loop's unit parameters as a request.
				public File call() throws Exception {
					Request req = new Request(SongAct.this, app());
					req.addParameters(getUnitParameters(loop, null));
					try {
						req.run();
					} catch (ExceptionLoopsError up) {
						// A failed request still marks the bank clean when the error confirms
						// sync, and it is then rethrown so the callback reports it.
						if (up.confirmedSync) {
							setBankClean(req, bank);
						}
						throw up;
					}

					// Request exitosa, se marca el bank como limpio.
					setBankClean(req, bank);

					// Reservo la nueva version del loop en la cache.
					File file = fileCache.reserve(loop.id, playerParams.getMode());
					// The response body is written to a newly reserved cache file under the loop
					// id and mode, the same key that playerLookAhead and onPlayerPreCompletition
					// read.
					req.getContentAsFile(file);
					return file;

				}
			});
			// The save layer and progress stay visible until the callback hides them.
			showLayerSave(true);
			startProgress();
		}
	}

	/** Hace la request pre_publish y abre SongPublishAct en el callback */
	public void doPrePublishRequest() {
		// First step of publishing: on success, SongPublishAct is opened for a result, and
		// onActivityResult continues from there.
		Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
			public void onTaskFinished(Task<Request> task) {
				app().handleMessages(SongAct.this);
				stopProgress();

				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(SongAct.this, task.getError());
				} else {
					// Opening the activity for result.
					Intent intent = new Intent(SongAct.this, SongPublishAct.class);
					// ACT_SONG_PUBLISH is handled in onActivityResult. A successful result there
					// saves the bank and then publishes.
					startActivityForResult(intent, App.ACT_SONG_PUBLISH);
				}
			}
		};
		ProgressDialog uploadProgress = new ProgressDialog(this);
		uploadProgress.setTitle(R.string.saving);
		uploadProgress.setCancelable(false);
		uploadProgress.setCanceledOnTouchOutside(false);
		// Un unico request async.
		Task.cancelAll(this);
		// Registered under its own task id after every other task of this activity has been
		// cancelled, and given a saving dialog that cannot be cancelled.
		taskRequestPublish = Task.getOrCreate(this, callback, App.TASK_REQUEST_SONG_PRE_PUBLISH);
		taskRequestPublish.setProgressDialog(uploadProgress, 0);
		taskRequestPublish.run(this, new Callable<Request>() {
			public Request call() throws Exception {
				Request req = new Request(SongAct.this, app());
				HashMap<String, String> map = new HashMap<String, String>();
				// The parameters are a single bank element whose attributes are device song and
				// this song's id.
				map.put("service", "pre_publish_song");
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "bank");
				serializer.attribute(null, "device", "song");
				serializer.attribute(null, "id", Long.toString(bank.id));
				serializer.endTag(null, "bank");
				serializer.endDocument();
				map.put("parameters", writer.toString());
				req.addParameters(map);
				// Same clean-marking rule as the look-ahead request: a confirmed sync marks the
				// bank clean even on error.
				try {
					req.run();
				} catch (ExceptionLoopsError up) {
					if (up.confirmedSync) {
						setBankClean(req, bank);
					}
					throw up;
				}

				// Request exitosa, se marca el bank como limpio.
				setBankClean(req, bank);

				return req;
			}
		});
		startProgress();
	}

	/**
	 * Final publishing step, reached from the save listener set in onActivityResult. Unlike
	 * doPrePublishRequest, it does not cancel other tasks first.
	 */
	public void doPublishRequest() {
		Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
			public void onTaskFinished(Task<Request> task) {
				app().handleMessages(SongAct.this);
				stopProgress();

				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(SongAct.this, task.getError());
				} else {
					// Generar una confirmacion de exito.
					DialogAlert dialog = new DialogAlert(SongAct.this, getString(R.string.song_published),
							getResources().getString(R.string.song_publish_pending));
					// Dismissing the success dialog closes the editor.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Cerrar la actividad
							finish();
						}
					});
					dialog.show();
				}
			}
		};
		ProgressDialog uploadProgress = new ProgressDialog(this);
		uploadProgress.setTitle(R.string.saving);
		uploadProgress.setCancelable(false);
		uploadProgress.setCanceledOnTouchOutside(false);
		// Un unico request asyncrono.
		taskRequestPublish = Task.getOrCreate(this, callback, App.TASK_REQUEST_SONG_PUBLISH);
		taskRequestPublish.setProgressDialog(uploadProgress, 0);
		taskRequestPublish.run(this, new Callable<Request>() {
			public Request call() throws Exception {
				Request req = new Request(SongAct.this, app());
				HashMap<String, String> map = new HashMap<String, String>();
				// Same payload as the pre-publish request, sent to the publish_song service.
				map.put("service", "publish_song");
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "bank");
				serializer.attribute(null, "device", "song");
				serializer.attribute(null, "id", Long.toString(bank.id));
				serializer.endTag(null, "bank");
				serializer.endDocument();
				map.put("parameters", writer.toString());
				req.addParameters(map);
				try {
					req.run();
				} catch (ExceptionLoopsError up) {
					if (up.confirmedSync) {
						setBankClean(req, bank);
					}
					throw up;
				}

				// Request exitosa, se marca el bank como limpio.
				setBankClean(req, bank);

				return req;
			}
		});
		startProgress();
	}

	/**
	 * Siempre suma un punto de progreso.
	 */
	public int getProgressPoints() {
		return 1;
	}

	/**
	 * Ignored when the part or the song is missing. Otherwise any waiting help tip is advanced,
	 * the part's loop becomes the model's current loop, and the loop editor intent is launched.
	 */
	public void editSongPart(ModelBankSongPart part) {
		if (part != null && song() != null) {
			// Dismiss de help
			if (helpDemoSong != null) {
				helpDemoSong.makeChange();
			}
			if (helpTutorial != null) {
				helpTutorial.makeChange();
			}

			app().modelContainer().setCurrentLoop(part.getLoop());
			Intent intent = app().getIntent(ModelBank.BANK_TYPE_LOOP);

			// In explore-only mode the loop editor is opened for a result, with ACT_IMPORT_EXPLORE.
			if (app().modelContainer().getCurrentSong() != null
					&& app().modelContainer().getCurrentSong().isExploreOnlyMode()) {
				// Esperar resultado de la edicion
				startActivityForResult(intent, App.ACT_IMPORT_EXPLORE);
			} else {
				// Outside explore-only mode, no result is awaited.
				startActivity(intent);
			}
		}
	}

	// --------------------------------------------------------------
	// Overrides a Activity
	// --------------------------------------------------------------

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; the screen closes only through checkCollabCommitAndExit.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Verificar si hay cambios para generar el dialog
			// Evitando generar cambios en bancos demo.
			if (bank.isDirtyDepth() && !bank.isDemoSong()) {

				// Se crea previamente para el closure mas abajo.
				final DialogAlert alert = new DialogAlert(this, "Confirm", getResources().getString(
						R.string.song_back_save), "confirm");
				// Unsaved changes in a non-demo song ask first. Only a confirmed dialog goes on to
				// exit; otherwise the editor stays open.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (alert.confirmed) {
							checkCollabCommitAndExit();
						}
					}
				});
				alert.show();
			} else {
				checkCollabCommitAndExit();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Before exiting, asks for a collab commit if this song is locked by the user.
	 */
	public void checkCollabCommitAndExit() {
		// A collab song locked by this user asks for a commit message and releases the lock before
		// closing. Dismissing the commit dialog without ok keeps the editor open.
		if (song() != null && song().isCollab() && song().collab.isLockedByMe()) {
			final CollabRoomCommitDialog dialogCommit = new CollabRoomCommitDialog(this);
			dialogCommit.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dialogCommit.ok) {
						releaseCollabLock(dialogCommit.getMessage());
					}
				}
			});
			dialogCommit.show();
		} else {
			finish();
		}
	}

	public void releaseCollabLock(final String message) {
		RequestService request = new RequestService(this, R.string.processing);
		// The release runs as a collab service request: prepare writes the unlock with the
		// message, execute reloads the collab state from the response, and post closes the editor.
		request.execute("collab", App.TASK_REQUEST_COLLAB_GET_LOCK, new RequestServiceCallback() {
			public void prepare(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException,
					IOException {
				song().collab.prepareServiceUnLock(serializer, message);
			}

			public Object execute(Request request) throws XmlPullParserException, IOException {
				song().collab.loadFromXml(request.getContentAsXml());
				return null;
			}

			public void post(Task<Object> task) {
				finish();
			}
		});
	}

	/**
	 * Nothing is added for a read-only song. Non-negative tags pick a part row; negative tags come
	 * from slot images and give a 1-based column title and a zero-based currentColumn.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (isEnabled) {
			// Obtengo el item seleccionado
			Integer position = (Integer) v.getTag();
			if (position.intValue() >= 0) {

				currentPart = position;

				// Creando el context menu para el part
				menu.setHeaderTitle(bank.getParts().get(currentPart).getName());

				// Inflate the menu from xml.
				getMenuInflater().inflate(R.menu.song_part_contextual, menu);

			} else {
				int pos = position.intValue() * -1;
				// For example, the third image (tag -3) on page 1 with 8 slots gives 3 + 8 = 11 in
				// the title and currentColumn 10, the same slot the click handler computes.
				pos += currentCompas * loopsByCompas;
				menu.setHeaderTitle(getString(R.string.column) + " " + pos);
				// Las columnas del titulo empiezan en 1
				currentColumn = pos - 1;
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.song_column_contextual, menu);
			}
		}
	}

	/** Listener a la llamada app().cloneBank */
	public void onCloneFinished(ModelBank clone) {
		// A null clone adds nothing. The clone is marked dirty after joining the song, so it
		// counts as unsaved.
		if (clone != null) {
			ModelBankLoop loop = (ModelBankLoop) clone;
			bank.addLoop(loop);
			loop.setDirty();
			listPartsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Part items act on currentPart and column items act on currentColumn, both set in
	 * onCreateContextMenu.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		if (item.getItemId() == R.id.ItemEdit) {

			editSongPart(bank.getParts().get(currentPart));

			result = true;
		} else if (item.getItemId() == R.id.ItemEditName) {

			CommonChangeNameDialog dialog = new CommonChangeNameDialog(this,
					bank.getParts().get(currentPart).getLoop());
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					listPartsAdapter.notifyDataSetChanged();
					listParts.invalidate();
				}
			});
			dialog.show();

			result = true;
		} else if (item.getItemId() == R.id.ItemClone) {
			// Only a loop with an id of 0 or more can be cloned. The limits match the new-loop
			// button, and the copy arrives in onCloneFinished.
			ModelBankLoop loop = bank.getParts().get(currentPart).getLoop();
			if (loop.id >= 0) {
				if (bank.canAddLoops()) {
					if (ModelFeatures.instance().controlTotal(this, "song_loops",
							song().getCountLoops())) {
						// Automaticamente se le agrega el loop.
						app().cloneBank(this, this, loop.getId(), loop.getType(), song().getId());
					}
				} else {
					Util.showError(this, R.string.song_loops_limit);
				}
			} else {
				Util.showError(this, R.string.loop_clone_save_first);
			}
			result = true;
		} else if (item.getItemId() == R.id.ItemDelete) {
			final DialogAlert alert = new DialogAlert(this, getString(R.string.delete_loop), getResources().getString(
					R.string.bank_delete_confirm), "confirm");
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (alert.confirmed) {
						// currentPart is read when the dialog closes, after confirmation.
						bank.deletePart(currentPart);
						// Notificar solamente cuando borre
						listPartsAdapter.notifyDataSetChanged();
						listParts.invalidate();
					}
				}
			});
			alert.show();

			result = true;
		} else if (item.getItemId() == R.id.ItemDeleteColumn) {

			// Column changes reshape the grid, so the page is redrawn sliding from the top, which
			// also refreshes the arrows and the counter.
			bank.deleteColumn(currentColumn);
			listPartsAdapter.notifyDataSetChanged();
			updateCompas(FROM_DOWN);
			result = true;

		} else if (item.getItemId() == R.id.ItemResetColumn) {

			bank.resetFromColumn(currentColumn);
			listPartsAdapter.notifyDataSetChanged();
			updateCompas(FROM_DOWN);
			result = true;

		} else if (item.getItemId() == R.id.ItemInsertColumn) {

			// An insert is refused while slot 47 holds content; 47 equals countCompas *
			// loopsByCompas - 1 in both layouts (6 × 8 or 3 × 16).
			if (!bank.isEmptyTime(47)) {
				Util.showError(this, R.string.song_insert_limit);
			} else {
				bank.insertColumn(currentColumn);
				listPartsAdapter.notifyDataSetChanged();
				updateCompas(FROM_DOWN);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * A read-only song gets no options menu, and the debug item stays only when
	 * ModelSettings.debug is set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (isEnabled == false) {
			return false;
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.song_menu, menu);
			if (!ModelSettings.debug) {
				menu.removeItem(R.id.itemDebug);
			}
			result = true;
		}
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Import asks for a loop-type bank; ACT_IMPORT results are handled in onActivityResult.
		if (item.getItemId() == R.id.itemImport) {
			Util.startImport(this, ModelBank.BANK_TYPE_LOOP);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Progress updates from the player are not used here.
	 */
	public void onPlayerProgressChange(float percent) {
	}

	// --------------------------------------------------------------
	// Help methods consistentes con los .xml
	// --------------------------------------------------------------

	public HelpTip[] getDemoSongTips() {
		// The tips fall into three pages as marked, and the four loop tips are set to wait for a
		// change before moving on.
		HelpTip[] tips = {
				// ---------------------- 1º pagina
				new HelpTip(R.string.tips_song_tutorial_title, R.string.tips_song_tutorial, 180, Gravity.BOTTOM, Gravity.BOTTOM | Gravity.RIGHT,
						20, 35),

				new HelpTip(R.string.tips_song_engine_title, R.string.tips_song_engine, 180, Gravity.BOTTOM, Gravity.LEFT,
						-100, -100),

				new HelpTip(R.string.tips_song_intro_title, R.string.tips_song_intro, 0, Gravity.BOTTOM, Gravity.LEFT, 80, 50),

				new HelpTip(R.string.tips_song_play_title, R.string.tips_song_play, 180, Gravity.BOTTOM, Gravity.RIGHT, 70,
						30),

				new HelpTip(R.string.tips_song_sequence_title, R.string.tips_song_sequence, 135, Gravity.BOTTOM, Gravity.LEFT,
						225, 85),

				new HelpTip(R.string.tips_song_panel_title, R.string.tips_song_panel, 180, Gravity.BOTTOM, Gravity.LEFT, 10, 20),

				new HelpTip(R.string.tips_song_loop_1_title, R.string.tips_song_loop_1, 100, Gravity.BOTTOM, Gravity.LEFT, 100,
						85).setWaitChange(),
				new HelpTip(R.string.tips_song_loop_2_title, R.string.tips_song_loop_2, 100, Gravity.BOTTOM, Gravity.LEFT, 100,
						115).setWaitChange(),
				new HelpTip(R.string.tips_song_loop_3_title, R.string.tips_song_loop_3, 100, Gravity.BOTTOM, Gravity.LEFT, 100,
						145).setWaitChange(),
				new HelpTip(R.string.tips_song_loop_4_title, R.string.tips_song_loop_4, 100, Gravity.BOTTOM, Gravity.LEFT, 100,
						175).setWaitChange(),

				// ---------------------- 2º pagina
				new HelpTip(R.string.tips_song_publish_title, R.string.tips_song_publish, 180, Gravity.BOTTOM, Gravity.LEFT, -100,
						-100),

				// ---------------------- 3º pagina
				new HelpTip(R.string.tips_song_final_title, R.string.tips_song_final, 180, Gravity.BOTTOM, Gravity.LEFT, -100,
						-100) };

		return tips;
	}

	/**
	 * Two tutorial tips, for creating and selecting a loop.
	 */
	public HelpTip[] getTutorialTips() {
		HelpTip[] tips = {
				new HelpTip(-1, R.string.tips_tuto_loop_create, 180, Gravity.BOTTOM, Gravity.LEFT, 20, 70),
				new HelpTip(-1, R.string.tips_tuto_loop_selec, 180, Gravity.BOTTOM, Gravity.LEFT, 30, 100) };

		return tips;
	}

}
