/*
 * Runs a slideshow editor screen: it previews the selected images as a timed slideshow with
 * optional music, filter, theme overlay and stickers, then renders them into an MP4. The preview
 * chain runs loadFrame, showFrame, updatePreview and animateSlide, whose animation callbacks
 * prefetch and show the next slide until the index reaches the image count, while a Timer advances
 * the seek bar. Saving goes through showCaptionDialog, which sets the output folder, then
 * createVideo, whose FrameRenderer composes each slide into a numbered JPEG one after another
 * through image-loader callbacks. FirstFrameSaver then adds a leading copy of the first frame, and
 * VideoEncodeTask turns the sequence into a video and opens the player. Shared state lives in
 * AppData (images, filter index, theme path), PreferenceManager (audio flag, frame size,
 * orientation) and the static sticker list.
 */
package com.veltefen.maker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.images.editpack.PhotoEditorActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.AudioSelectActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.SelectImageActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.StickerActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.VideoViewActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.imagealbumselection.MainActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;
import daily.tools.moviemaker.weddingvideomaker.tovideo.view.CustomTextView;
import daily.tools.moviemaker.weddingvideomaker.video.sticker.SingleFingerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.AppData;
import unnamed.AudioMenu;
import unnamed.BaseActivity;
import unnamed.BitmapFilter;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.FilterMenu;
import unnamed.FrameParams;
import unnamed.InterstitialAd;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import unnamed.ImagePagerAdapter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.StickerItem;
import unnamed.ThemeMenu;
import unnamed.TimeMenu;

public class VideoMakerActivity extends BaseActivity {

	/**
	 * Shows the editable slides through ImagePagerAdapter; startPreview empties it and stopPreview
	 * sets a new adapter, so the pages are cleared while the preview plays.
	 */
	ViewPager pager;
	SeekBar seekBar;
	public static int instanceIndex = 0;
	ImageView previewImage;
	/**
	 * Overlay view for the theme bitmap above the playing slide; it is set or cleared only when
	 * slide 0 is shown.
	 */
	ImageView previewThemeView = null;
	ProgressDialog progressDialog;
	CustomTextView seekTimeText;
	Timer progressTimer;
	ImageButton previewPlayButton;
	ImageButton minimizeButton;

	String audioName = null;
	String audioPath = null;
	FrameLayout previewLayout;
	FrameLayout stickerLayout;
	Handler handler = new Handler();
	LinearLayout editMenu, subMenu;
	/**
	 * Output folder for the frame_NNNNN.jpg files and the final .mp4. It is assigned only when the
	 * caption dialog accepts a name, so createVideo and the render classes rely on that dialog
	 * having run first.
	 */
	String framesFolder;
	/**
	 * Number of the next frame file to write; FrameRenderer resets it to 1, so rendered files
	 * start at frame_00001.jpg and FirstFrameSaver adds frame_00000.jpg in front of them.
	 */
	int frameNumber = 1;
	ImageLoader imageLoader = null;

	AudioMenu audioPanel;
	/**
	 * Static, so placed stickers outlive this activity instance. Each entry's index matches the
	 * tag set on its view when it was added, and FrameRenderer draws every entry onto each
	 * rendered frame.
	 */
	public static ArrayList<StickerItem> stickerViews = new ArrayList<StickerItem>();
	/**
	 * Cleared the first time the music menu opens, so the love1 default track is tried only once
	 * per instance.
	 */
	boolean firstRun = true;

	Context context;
	Toolbar toolbar;

	/**
	 * Seconds each slide stays on screen and the length of the whole show; onCreate starts them at
	 * 2 s and 2 s times the image count, setDurations replaces both, and they drive the slide
	 * animation, the seek bar and the encoder's input frame rate.
	 */
	float secondsPerImage;
	float totalSeconds;
	/**
	 * Bitmap of the slide the running animation will show next; null means the slides have run
	 * out, which makes updatePreview end the preview.
	 */
	Bitmap previewBitmap;

	boolean isPlaying = false;
	/**
	 * Index of the slide being animated, or -1 once stopPreview runs; the animation listener
	 * checks for -1 so a stopped preview does not keep loading slides.
	 */
	int currentSlide = -1;
	/**
	 * Number of slides FrameRenderer must go through, copied from the selected image count when
	 * the renderer is built.
	 */
	int frameCount;
	/**
	 * Folder holding the prepared slides named 0.jpg, 1.jpg and so on; both the preview and
	 * FrameRenderer read slide N from N.jpg there.
	 */
	String framesDir;
	/**
	 * Frame size in pixels; setupPager reads both from the same preference value, so pager,
	 * preview, stickers and rendered frames are square.
	 */
	int imageHeight = 0;
	int imageWidth = 0;
	String outputPath;
	MediaPlayer mediaPlayer = null;
	/**
	 * Start offset in the song in milliseconds; preview playback, the rewind on completion and the
	 * encoder's -ss all begin from here.
	 */
	int playbackPosition;
	/**
	 * Song length in ms, set in onPrepared; VideoEncodeTask overwrites it with the length left
	 * after playbackPosition.
	 */
	int mediaDuration;
	private InterstitialAd interstitialAd;

	/**
	 * Picks the largest power of two that keeps both halved sides above the request. Example: a
	 * 4000 × 3000 image with a 720 × 720 request halves to 2000 × 1500; 2000 > 720 and 1500 > 720
	 * give 2, then 1000 and 750 give 4, then 500 fails, so the result is 4 and the decode comes
	 * out at 1000 × 750. An image already within the request keeps 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Minutes, then seconds left over after whole minutes; for example 125000 ms gives 2 minutes
	 * and 125 − 120 = 5 seconds, so "02:05".
	 */
	public static String formatTime(long milliseconds) {
		return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}

	/**
	 * Each call shows one slide for secondsPerImage and then hands over to the next slide through
	 * the listener; the third parameter is not read.
	 */
	private void animateSlide(final ImageView imageView, final int slideIndex, boolean firstRun) {
		final int duration = (int) (this.secondsPerImage * 1000.0f);

		this.currentSlide = slideIndex;

		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		// The fade-in takes 0 ms, so the slide appears at once; the 1 ms fade-out starts after
		// duration ms, which is what sets how long the slide stays up.
		fadeInAnimation.setDuration(0);

		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset(duration);
		fadeOutAnimation.setDuration(1);

		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeInAnimation);
		animation.addAnimation(fadeOutAnimation);
		animation.setRepeatCount(1);

		imageView.setAnimation(animation);

		// Start and end callbacks form the slide loop: the start prefetches slide N+1 into
		// previewBitmap, and the end displays it by calling updatePreview, which animates again.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation2) {

				// currentSlide is -1 after stopPreview, so an animation that ends after a stop
				// does not restart the chain.
				if (VideoMakerActivity.this.currentSlide != -1) {
					updatePreview(slideIndex + 1);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {
				if (VideoMakerActivity.this.currentSlide != -1) {
					// Loading the next slide while the current one is on screen gives the load the
					// whole display time to finish before onAnimationEnd reads previewBitmap.
					loadFrame(slideIndex + 1);
				}
			}
		});
	}

	/**
	 * Shows a non-cancelable progress dialog, frees the player, builds outputPath as
	 * framesFolder/<storyname>.mp4 and starts the frame render chain.
	 */
	private void createVideo(String storyname) {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage("Creating Wedding Video ");
		this.progressDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
		this.progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		// framesFolder comes from the caption dialog; the folder is created if absent so the frame
		// files and the video can be written into it.
		this.outputPath = this.framesFolder;
		File dir = new File(this.outputPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		this.outputPath = dir.getAbsolutePath() + "/" + storyname + ".mp4";

		// renderNext queues the first slide load; the rest of the rendering and encoding continues
		// from loader callbacks and AsyncTasks, and VideoEncodeTask shows its own progress dialog.
		new FrameRenderer().renderNext();
		progressDialog.dismiss();
	}

	/**
	 * Deletes children depth-first before the directory itself, since File.delete only removes
	 * empty directories. It returns false at the first child that cannot be deleted and leaves the
	 * remaining entries in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean result = false;
		if (fileOrDirectory.isDirectory()) {
			for (String file : fileOrDirectory.list()) {
				if (!deleteRecursive(new File(fileOrDirectory, file))) {
					return result;
				}
			}
		}
		result = fileOrDirectory.delete();
		return result;
	}

	/**
	 * Removes only .jpg and .png files directly inside the folder; subfolders and .mp4 files are
	 * left, so the rendered frame files go while saved videos stay.
	 */
	private void deleteImages(String folderName) {
		File dir = new File(folderName);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Binds the toolbar, preview views, seek bar and menu buttons to this activity's listener
	 * fields. It must run before setupPager, which sizes previewLayout and stickerLayout found
	 * here.
	 */
	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		final ImageButton back = (ImageButton) findViewById(R.id.ivBtnBack);
		back.setOnClickListener(backClickListener);

		final ImageButton btnSelectPhoto = (ImageButton) findViewById(R.id.ivBtnNext);
		btnSelectPhoto.setImageResource(R.drawable.ic_select_photo);
		btnSelectPhoto.setOnClickListener(nextClickListener);

		final CustomTextView title = (CustomTextView) findViewById(R.id.toolbar_title);
		// The title shows how many images are selected, for example "Preview (5)".
		title.setText("Preview (" + AppData.selectedImages.size() + ")");

		previewLayout = (FrameLayout) findViewById(R.id.fl_preview);
		previewImage = (ImageView) findViewById(R.id.iv_preview);
		previewThemeView = (ImageView) findViewById(R.id.iv_preview_theme);
		seekBar = (SeekBar) findViewById(R.id.seekbar_player);
		// Consuming every touch makes the seek bar display-only; its progress is moved only by the
		// preview Timer.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		seekTimeText = (CustomTextView) findViewById(R.id.tv_seek_player);

		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
		subMenu = (LinearLayout) findViewById(R.id.ll_sub_menu);

		minimizeButton = (ImageButton) findViewById(R.id.ivbtn_minimize);
		minimizeButton.setOnClickListener(minimizeClickListener);

		final ImageButton previewTime = (ImageButton) findViewById(R.id.ivbtn_preview_time);
		previewTime.setOnClickListener(timeClickListener);

		final ImageButton previewMusic = (ImageButton) findViewById(R.id.ivbtn_preview_music);
		previewMusic.setOnClickListener(musicClickListener);

		final ImageButton previewFilter = (ImageButton) findViewById(R.id.ivbtn_preview_filter);
		previewFilter.setOnClickListener(filterClickListener);

		final ImageButton previewTheme = (ImageButton) findViewById(R.id.ivbtn_preview_theme);
		previewTheme.setOnClickListener(themeClickListener);

		final ImageButton previewSticker = (ImageButton) findViewById(R.id.ivbtn_preview_sticker);
		previewSticker.setOnClickListener(stickerClickListener);

		previewPlayButton = (ImageButton) findViewById(R.id.ivbtn_preview);
		previewPlayButton.setOnClickListener(previewClickListener);

		this.stickerLayout = (FrameLayout) findViewById(R.id.fl_sticker);
	}

	/**
	 * Configures the shared ImageLoader singleton once per activity instance. RGB_565 stores 2
	 * bytes per pixel instead of ARGB_8888's 4, halving the memory of loaded slides, and each
	 * displayed image fades in over 400 ms.
	 */
	private void initImageLoader() {
		if (this.imageLoader == null) {
			final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400)).build()).build();
			this.imageLoader = ImageLoader.getInstance();
			this.imageLoader.init(config);
		}
	}

	/**
	 * Builds a new interstitial and starts loading it; the close listener calls initAds again, so
	 * a fresh ad is loaded each time one is dismissed, until the save path sets its own listener.
	 */
	private void initAds() {
		this.interstitialAd = new InterstitialAd(this);
		this.interstitialAd.setAdUnitId(this.getString(R.string.inst_placement));
		final AdRequest adRequest = new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequest);
		this.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				initAds();
				super.onAdClosed();
			}
		});
	}

	/**
	 * Asks for the video name, with the first selected image as a thumbnail, and starts the save
	 * once a usable name is entered.
	 */
	private void showCaptionDialog() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialog.setContentView(R.layout.dialog_story_caption);

		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		final Window wi = dialog.getWindow();
		lp.copyFrom(wi.getAttributes());
		// On screens at least 720 px wide the dialog is a fixed 320 dp; narrower screens get the
		// full width.
		if (AppData.getScreenWidth() >= 720) {
			lp.width = AppData.dpToPx(320);
		}
		else {
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.horizontalMargin = AppData.dpToPx(8);
		}
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wi.setAttributes(lp);

		final EditText text = (EditText) dialog.findViewById(R.id.edStoryName);
		final long date = System.currentTimeMillis();
		final Calendar cal = Calendar.getInstance();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH mm ss");
		cal.setTimeInMillis(date);
		// The default name is "Wedding Video " plus the current date and time, selected so typing
		// replaces it.
		text.setText("Wedding Video " + dateFormat.format(cal.getTime()));
		text.selectAll();
		text.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		final ImageView thumb = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
		final String image = (AppData.selectedImages.get(0).isLocal) ? "file://" + AppData.selectedImages.get(0).path : AppData.selectedImages.get(0).path;
		this.imageLoader.displayImage(image, thumb);
		final CustomTextView saveView = (CustomTextView) dialog.findViewById(R.id.tvSave);

		final CustomTextView cancelView = (CustomTextView) dialog.findViewById(R.id.tvCancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean valid = false;
				final String storyName = String.valueOf(text.getText());
				// An empty name or a name whose .mp4 already exists in the app folder keeps the
				// dialog open with a toast; only a new name sets valid.
				if (storyName.equals("")) {
					Toast.makeText(VideoMakerActivity.this.context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
					text.setFocusable(true);
					text.setSelected(true);
				}
				else {
					// framesFolder is set here, before the existence check, and createVideo and
					// the render classes use this value.
					VideoMakerActivity.this.framesFolder = Environment.getExternalStorageDirectory().getPath() + "/" + VideoMakerActivity.this.getResources().getString(R.string.app_folder_name);
					final File videoFile = new File(VideoMakerActivity.this.framesFolder, storyName + ".mp4");
					if (videoFile.exists()) {
						Toast.makeText(VideoMakerActivity.this.context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
						text.setFocusable(true);
						text.setSelected(true);
					}
					else {
						valid = true;
					}
				}
				if (valid) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					dialog.dismiss();

					// With an ad ready, the save starts only after the ad is closed, through a
					// listener that replaces the reload listener from initAds; otherwise the save
					// starts at once.
					if (VideoMakerActivity.this.interstitialAd.isLoaded()) {
						VideoMakerActivity.this.interstitialAd.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
								createVideo(storyName);
							}
						});
						VideoMakerActivity.this.interstitialAd.show();
					}
					else {
						createVideo(storyName);
					}
				}
			}
		});

		dialog.show();

	}

	/**
	 * Deletes the whole temp folder of prepared slides, folder included, through deleteRecursive.
	 */
	private void cleanTempFolder() {
		deleteRecursive(new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp"));
	}

	/**
	 * Scales first to the sticker's on-screen size, then rotates about the origin.
	 * Bitmap.createBitmap with a rotation matrix sizes the result to the rotated bounds, so 100 ×
	 * 100 at 45° comes back about 141 × 141 and is drawn from the same top-left point.
	 */
	public Bitmap rotateScaleBitmap(final Bitmap source, final int angle, final int width, final int height) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
		return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
	}

	/**
	 * Stores the durations and resets the label and seek bar range; the currentSlide parameter is
	 * not read.
	 */
	public void setDurations(float secondsPerImage, float totalSeconds, int currentSlide) {
		this.secondsPerImage = secondsPerImage;
		this.totalSeconds = totalSeconds;
		// The (long) cast binds to totalSeconds before the multiply, so the label drops the
		// fraction: 7.5 s shows 00:07, while the seek bar maximum is 7500.
		this.seekTimeText.setText(formatTime((long) this.totalSeconds * 1000L));
		this.seekBar.setMax(Math.round(this.totalSeconds * 1000));
	}

	/**
	 * Turns a loaded slide into previewBitmap, applying the current filter, and for slide 0 also
	 * sets the theme overlay and starts the slide loop.
	 */
	void showFrame(Bitmap bitmap, int slideIndex) {

		final String frameName = "file://" + this.framesDir + "/" + slideIndex + ".jpg";
		// When the loader gives no bitmap, the file is decoded directly: a bounds-only pass reads
		// its size, calculateInSampleSize picks a power-of-two step down, and the second pass
		// decodes at that step.
		if (bitmap == null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(frameName.replace("file://", ""), options);
			options.inSampleSize = calculateInSampleSize(options, this.imageWidth, this.imageHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(frameName.replace("file://", ""), options);
		}
		this.previewBitmap = bitmap;
		// previewBitmap becomes the filter's output instead of the loader's bitmap; stopPreview
		// recycles only this filtered copy.
		if (AppData.filterIndex != -1) {
			final BitmapFilter filter = new BitmapFilter(this, bitmap);
			this.previewBitmap = filter.apply(AppData.filterIndex, false);

		}
		// The theme overlay is loaded once per preview run, on slide 0, decoded at a reduced
		// sample size and stretched to the square frame size, filtered first when a filter is
		// active.
		if (slideIndex == 0) {

			if (AppData.themePath != null) {
				final BitmapFactory.Options themeOptions = new BitmapFactory.Options();
				themeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(AppData.themePath.replace("file://", ""), themeOptions);
				themeOptions.inSampleSize = calculateInSampleSize(themeOptions, this.imageWidth, this.imageHeight);
				themeOptions.inJustDecodeBounds = false;
				Bitmap selectedTheme = BitmapFactory.decodeFile(AppData.themePath.replace("file://", ""), themeOptions);
				if (AppData.filterIndex != -1) {
					final BitmapFilter filter = new BitmapFilter(this.context, selectedTheme);
					selectedTheme = filter.apply(AppData.filterIndex, false);
					selectedTheme = Bitmap.createScaledBitmap(selectedTheme, this.imageWidth, this.imageHeight, false);
				}
				else {
					selectedTheme = Bitmap.createScaledBitmap(selectedTheme, this.imageWidth, this.imageHeight, false);

				}
				this.previewThemeView.setImageBitmap(selectedTheme);
			}
			else {
				this.previewThemeView.setImageBitmap(null);
			}
			// Only slide 0 starts the display here; for later slides the bitmap is just stored and
			// animateSlide's end callback shows it.
			updatePreview(0);
		}

	}

	/**
	 * prepare() is synchronous, and failures are only printed. The audio-added flag is set only
	 * when the song is prepared, and VideoEncodeTask reads it to decide whether to mux audio.
	 */
	public void playAudio(final String audioPath, final String audioName) {
		// The path and name are kept even if preparing fails, so showMusicMenu still passes this
		// track to the panel.
		this.audioPath = audioPath;
		this.audioName = audioName;

		// The old player is released before a new one is made so two songs are not held at once.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		PreferenceManager.setAudioAdded(false);
		this.mediaPlayer = new MediaPlayer();
		try {
			this.mediaPlayer.setDataSource(audioPath);
			this.mediaPlayer.prepare();
			PreferenceManager.setAudioAdded(true);
		}
		catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		catch (SecurityException e1) {
			e1.printStackTrace();
		}
		catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}

		this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				VideoMakerActivity.this.mediaDuration = VideoMakerActivity.this.mediaPlayer.getDuration();
				VideoMakerActivity.this.playbackPosition = 0;
				if (VideoMakerActivity.this.audioPanel != null) {
					VideoMakerActivity.this.audioPanel.setAudio(audioPath, audioName, VideoMakerActivity.this.playbackPosition, VideoMakerActivity.this.mediaDuration);
				}
			}
		});

		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When the song ends it rewinds to the chosen start offset; playback is not
				// restarted here.
				VideoMakerActivity.this.mediaPlayer.seekTo(VideoMakerActivity.this.playbackPosition);
			}
		});
	}

	/**
	 * The result returns to onActivityResult under request code 97, which reads audiopath and
	 * audioname and calls playAudio.
	 */
	public void pickAudio(int songIndex) {
		final Intent intent = new Intent(this, AudioSelectActivity.class);
		intent.putExtra("mindex", songIndex);
		startActivityForResult(intent, 97);
	}

	/**
	 * Offset in ms used by startPreview, stopPreview, the completion rewind and the encoder's -ss.
	 */
	public void setPlaybackPosition(int playbackPosition) {
		this.playbackPosition = playbackPosition;
	}

	/**
	 * The editor's result comes back under request code 99, where the pager is rebuilt and moved
	 * to the returned position.
	 */
	public void openPhotoEditor(int position) {
		final Intent intent = new Intent(this.context, PhotoEditorActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("viewsave", 1);
		startActivityForResult(intent, 99);
	}

	/**
	 * A null previewBitmap marks the end of the slides: the preview hides and stops; otherwise the
	 * stored slide is shown and animated.
	 */
	void updatePreview(int slideIndex) {
		if (this.previewBitmap == null) {
			this.previewLayout.setVisibility(View.GONE);
			stopPreview();
			// stopPreview always shows the edit menu and hides the submenu, so the submenu is
			// shown again afterwards when one was open.
			if (this.subMenuState == 1) {
				this.subMenu.setVisibility(View.VISIBLE);
			}
			else {
				this.editMenu.setVisibility(View.VISIBLE);
			}
		}
		else {
			this.previewLayout.setVisibility(View.VISIBLE);
			this.previewImage.setImageBitmap(this.previewBitmap);
			animateSlide(this.previewImage, slideIndex, true);
		}

	}

	/**
	 * The body runs at once on the calling thread; the Runnable is not posted anywhere. An index
	 * at or past the image count sets previewBitmap to null, which is how the loop learns the
	 * slides have run out.
	 */
	void loadFrame(final int slideIndex) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (slideIndex >= AppData.selectedImages.size()) {
					VideoMakerActivity.this.previewBitmap = null;
				}
				else {
					final String frameName = "file://" + VideoMakerActivity.this.framesDir + "/" + slideIndex + ".jpg";
					// Failure or cancellation still calls showFrame with null, which decodes the
					// file directly, so one failed load does not end the loop.
					VideoMakerActivity.this.imageLoader.loadImage(frameName, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
							showFrame(bitmap, slideIndex);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							showFrame(null, slideIndex);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							showFrame(null, slideIndex);
						}
					});
				}
			}

		};
		runnable.run();
	}

	/**
	 * Same toggle as the play button and a pager tap: stopping brings back the edit menu, starting
	 * hides both menus so the preview has the screen.
	 */
	public void mClick(View v) {
		if (this.isPlaying) {
			stopPreview();
			this.subMenu.setVisibility(View.GONE);
			this.editMenu.setVisibility(View.VISIBLE);
			this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

		}
		else {
			startPreview();
			this.subMenu.setVisibility(View.GONE);
			this.editMenu.setVisibility(View.GONE);
			this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

		}
	}

	/**
	 * Starts the slideshow: hides the toolbar and pager pages, starts the slide loop at 0, plays
	 * the song and starts a 100 ms Timer for the seek bar.
	 */
	void startPreview() {
		this.toolbar.setVisibility(View.GONE);
		this.pager.removeAllViews();
		this.minimizeButton.setVisibility(View.GONE);
		previewPlayButton.setBackgroundResource(R.drawable.preview_stop);
		// The preview reads slides from the same temp folder FrameRenderer uses.
		this.framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + "QyzxcTmp";
		this.stickerLayout.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.CENTER));
		loadFrame(0);

		if (this.mediaPlayer != null) {
			// Seeking only at position 0 lets a song that is part-way through carry on, while a
			// fresh one starts at the chosen offset.
			if (this.mediaPlayer.getCurrentPosition() == 0) {
				this.mediaPlayer.seekTo(this.playbackPosition);
			}
			this.mediaPlayer.start();
		}

		final int duration = Math.round(this.totalSeconds * 1000);
		// The step is about 100 ms of progress per 100 ms tick. Example: 6 s gives duration 6000,
		// 6000 / 60 = 100, so after 60 ticks (6 s) progress equals duration and the timer is
		// cancelled.
		this.progressStep = duration / (duration / 100);

		this.seekBar.setMax(duration);
		this.progressValue = 0;
		this.seekBar.setProgress(0);
		this.isPlaying = true;
		this.progressTimer = new Timer();
		this.progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so the seek bar update is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VideoMakerActivity.this.progressValue += VideoMakerActivity.this.progressStep;
						VideoMakerActivity.this.seekBar.setProgress(VideoMakerActivity.this.progressValue);
						// The timer is cancelled only when progressValue lands exactly on
						// duration; stopPreview also cancels it.
						if (VideoMakerActivity.this.progressValue == duration) {
							VideoMakerActivity.this.seekBar.setProgress(VideoMakerActivity.this.seekBar.getMax());
							if (VideoMakerActivity.this.progressTimer != null)
								VideoMakerActivity.this.progressTimer.cancel();
						}
					}
				});
			}

		}, 100, 100);
	}

	/**
	 * Stops the slideshow and returns the screen to editing: menus, toolbar and pager come back,
	 * the song pauses and rewinds, and the Timer is cancelled.
	 */
	void stopPreview() {
		this.toolbar.setVisibility(View.VISIBLE);
		this.stickerLayout.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.CENTER_HORIZONTAL));
		if (!PreferenceManager.getOrientation().equals("landscape")) {
			this.minimizeButton.setVisibility(View.VISIBLE);
		}
		this.subMenu.setVisibility(View.GONE);
		this.editMenu.setVisibility(View.VISIBLE);
		this.isPlaying = false;
		this.seekBar.setProgress(this.seekBar.getMax());
		this.previewLayout.setVisibility(View.GONE);
		previewPlayButton.setBackgroundResource(R.drawable.preview_play);
		// Setting -1 tells the animation listener to stop loading and showing slides.
		this.currentSlide = -1;
		if (this.mediaPlayer != null && mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			// Pausing and then seeking back means the next startPreview plays from the chosen
			// offset again.
			this.mediaPlayer.seekTo(this.playbackPosition);
		}
		if (this.progressTimer != null)
			this.progressTimer.cancel();
		this.seekBar.setProgress(0);
		// A new adapter restores the pages that startPreview removed.
		this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
		// Only the filter's copy is this screen's own; an unfiltered slide is the loader's cached
		// bitmap and stays as it is.
		if (this.previewBitmap != null && AppData.filterIndex != -1)
			this.previewBitmap.recycle();

	}

	/**
	 * subMenuState 1 makes back and minimize close the submenu before doing anything else;
	 * TimeMenu receives the current durations after its view is attached.
	 */
	void showTimeMenu() {
		this.subMenuState = 1;
		this.editMenu.setVisibility(View.GONE);
		this.subMenu.setVisibility(View.VISIBLE);
		final TimeMenu timeMenu = new TimeMenu(this);
		final View v = timeMenu.getView();
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.subMenu.removeAllViews();
		this.subMenu.addView(v);
		timeMenu.setDurations(this.secondsPerImage, this.totalSeconds);
	}

	/**
	 * Replaces any open submenu with the filter list and marks a submenu as open.
	 */
	void showFilterMenu() {
		this.subMenuState = 1;
		this.editMenu.setVisibility(View.GONE);
		this.subMenu.setVisibility(View.VISIBLE);
		this.subMenu.removeAllViews();
		final FilterMenu filterMenu = new FilterMenu(this);
		this.subMenu.addView(filterMenu.getView());
	}

	/**
	 * Replaces any open submenu with the theme list; ThemeMenu gets this activity twice, once as
	 * context and once as the second argument.
	 */
	void showThemeMenu() {
		this.subMenuState = 1;
		this.editMenu.setVisibility(View.GONE);
		this.subMenu.setVisibility(View.VISIBLE);
		this.subMenu.removeAllViews();
		final ThemeMenu themeMenu = new ThemeMenu(this, this);
		this.subMenu.addView(themeMenu.getView());
	}

	/**
	 * Dispatches on this screen's request codes: 99 photo editor, 98 pager refresh, 97 song
	 * picker, 96 sticker picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99) {
			if (this.pager != null) {
				this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
				this.pager.setCurrentItem(data.getIntExtra("position", 0));
			}
		}
		else if (requestCode == 98) {
			if (this.pager != null) {
				this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
			}
		}

		else if (requestCode == 97) {
			if (resultCode == Activity.RESULT_OK) {
				final String audioName = data.getStringExtra("audioname");
				final String audioPath = data.getStringExtra("audiopath");
				playAudio(audioPath, audioName);
			}
		}
		else if (requestCode == 96) {

			if (resultCode == Activity.RESULT_OK) {
				try {
					final InputStream asset = getAssets().open(data.getStringExtra("sticker").replace("assets://", ""));
					final Bitmap sticker = BitmapFactory.decodeStream(asset);
					asset.close();
					// Inflating with stickerLayout as root attaches the new view and returns the
					// root, so the new sticker is its last child.
					final FrameLayout stickerLayout = (FrameLayout) LayoutInflater.from(VideoMakerActivity.this).inflate(R.layout.raw_image_sticker, VideoMakerActivity.this.stickerLayout);
					final SingleFingerView stickerView = (SingleFingerView) stickerLayout.getChildAt(stickerLayout.getChildCount() - 1);
					// The tag is the list size before adding, so it equals the new entry's index
					// in stickerViews.
					stickerView.setTag("" + VideoMakerActivity.stickerViews.size());
					stickerView.setViewTag("" + VideoMakerActivity.stickerViews.size());
					VideoMakerActivity.stickerViews.add(new StickerItem(stickerView, VideoMakerActivity.stickerViews.size()));
					final BitmapDrawable stickerDrawable = new BitmapDrawable(sticker);
					stickerView.setDrawable(stickerDrawable);
					// Controls are hidden on every sticker and then shown on the new one, so only
					// the newest sticker shows its handles.
					for (int i = 0; i < VideoMakerActivity.stickerViews.size(); i++) {
						VideoMakerActivity.stickerViews.get(i).view.hideControls();
					}

					stickerView.showControls();
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Back works in three levels: stop a playing preview, else close an open submenu, else leave
	 * to image selection.
	 */
	@Override
	public void onBackPressed() {
		if (this.isPlaying) {
			stopPreview();
			this.subMenu.setVisibility(View.GONE);
			this.subMenu.removeAllViews();
			this.editMenu.setVisibility(View.VISIBLE);
			if (PreferenceManager.getOrientation().equals("landscape")) {
				this.minimizeButton.setVisibility(View.GONE);
			}
			this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

		}
		else if (this.subMenuState == 1) {
			hideSubMenu();
			if (PreferenceManager.getOrientation().equals("landscape")) {
				this.minimizeButton.setVisibility(View.GONE);
			}
			this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
			this.subMenuState = 0;
			// Dropping the panel reference stops onPrepared from updating a panel that is no
			// longer shown.
			if (this.audioPanel != null) {
				this.audioPanel = null;
			}
		}
		else {
			// Leaving clears the chosen theme and deletes the temp slides before returning to
			// SelectImageActivity.
			AppData.themePath = null;
			cleanTempFolder();
			final Intent selection = new Intent(this, SelectImageActivity.class);
			selection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(selection);
		}
	}

	/**
	 * Seek bar progress in ms, increased by progressStep on each Timer tick.
	 */
	int progressValue = 0;
	int progressStep;
	/**
	 * 1 while a tool submenu is open, 0 otherwise; back, minimize and updatePreview read it.
	 */
	int subMenuState = 0;

	/**
	 * Order matters: initViews finds the views that setupPager sizes, and initImageLoader must run
	 * before setupPager hands the loader to the pager adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_movie);
		instanceIndex = getIntent().getIntExtra("instaidx", 0);
		this.context = VideoMakerActivity.this;
		initViews();
		initImageLoader();
		setupPager();
		initAds();

		if (PreferenceManager.getOrientation().equals("landscape")) {
			this.minimizeButton.setVisibility(View.GONE);
		}

		// The default theme is used only if its file exists in the app folder's Themes directory.
		final String defaultTheme = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/Themes/n_Wedding_1.png";
		final File defaultThemeFile = new File(defaultTheme);
		if (defaultThemeFile.exists())
			AppData.themePath = "file://" + defaultTheme;

		// Each slide starts at 2 seconds, so 5 images give a 10 second show.
		final float seconds = 2.0f;
		final float total = seconds * AppData.selectedImages.size();
		setDurations(seconds, total, 0);
		// The default song plays only if the file exists; otherwise no audio is prepared and the
		// audio flag stays false.
		final String defaultAudio = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/Wedding1.mp3";
		final File defaultAudioFile = new File(defaultAudio);
		if (defaultAudioFile.exists())
			playAudio(defaultAudio, "Wedding1");

	}

	/**
	 * The loader is the process-wide singleton, so destroying it here means the next instance's
	 * initImageLoader configures it again.
	 */
	@Override
	protected void onDestroy() {
		if (this.imageLoader != null) {
			this.imageLoader.clearMemoryCache();
			this.imageLoader.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Stopping the preview on pause halts the Timer, the slide loop and the song while the screen
	 * is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.isPlaying) {
			stopPreview();
		}
	}

	/**
	 * Rebuilds per-slide settings when empty, sends the user back to album selection when no
	 * images are left, and refreshes the pager on the same page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppData.frameParams.size() <= 0) {
			initSlideList();
		}
		if (AppData.selectedImages.size() <= 0) {
			final Intent main = new Intent(this, MainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
		}
		if (this.pager != null) {
			// setAdapter goes back to page 0; the user returns to the page they left (or edited).
			final int page = this.pager.getCurrentItem();
			this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
			this.pager.setCurrentItem(page);
		}
	}

	public void refreshPager() {
		if (this.pager != null) {
			this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
		}
	}

	/**
	 * Opens the music submenu and fills it with the current song, if any.
	 */
	void showMusicMenu() {
		this.subMenuState = 1;
		this.editMenu.setVisibility(View.GONE);
		this.subMenu.setVisibility(View.VISIBLE);
		this.subMenu.removeAllViews();
		this.audioPanel = new AudioMenu(this);
		final View v = this.audioPanel.getView();
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The panel is filled with the song already chosen, at the current offset and length.
		if (this.audioPath != null) {
			this.audioPanel.setAudio(this.audioPath, this.audioName, this.playbackPosition, this.mediaDuration);
		}
		// The love1 track is tried only on the first open, and it replaces whatever song is
		// playing when its file exists.
		if (this.firstRun) {
			this.firstRun = false;
			final String defaultAudio = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/love1.mp3";
			final File defaultAudioFile = new File(defaultAudio);
			if (defaultAudioFile.exists())
				playAudio(defaultAudio, "Love1");
		}
		this.subMenu.addView(v);
	}

	/**
	 * Clears the song, its offset and the player, and marks the video as having no audio, so
	 * VideoEncodeTask builds a silent video.
	 */
	public void resetAudio() {
		this.audioPath = null;
		this.audioName = null;
		this.playbackPosition = 0;
		if (this.mediaPlayer != null)
			this.mediaPlayer.release();
		this.mediaPlayer = null;
		PreferenceManager.setAudioAdded(false);

	}

	/**
	 * Closes the open submenu; callers reset subMenuState themselves.
	 */
	void hideSubMenu() {
		this.subMenu.removeAllViews();
		this.editMenu.setVisibility(View.VISIBLE);
		this.subMenu.setVisibility(View.GONE);
	}

	/**
	 * Sizes the pager, preview and sticker layers to the square frame size and turns a tap on the
	 * pager into a preview toggle.
	 */
	void setupPager() {
		this.pager = (ViewPager) findViewById(R.id.pager);
		this.imageWidth = PreferenceManager.getFrameSize();
		this.imageHeight = PreferenceManager.getFrameSize();
		this.pager.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.CENTER_HORIZONTAL));
		this.pager.setAdapter(new ImagePagerAdapter(this, this.imageLoader));
		this.pager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (VideoMakerActivity.this.isPlaying) {
					stopPreview();
					VideoMakerActivity.this.subMenu.setVisibility(View.GONE);
					VideoMakerActivity.this.editMenu.setVisibility(View.VISIBLE);
					VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

				}
				else {
					startPreview();
					VideoMakerActivity.this.subMenu.setVisibility(View.GONE);
					VideoMakerActivity.this.editMenu.setVisibility(View.GONE);
					VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

				}

			}
		});
		this.pager.setOnTouchListener(new View.OnTouchListener() {
			private boolean moved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					this.moved = false;
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					this.moved = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!this.moved) {
						v.performClick();
					}
				}
				// Returning false leaves the event to the ViewPager, so swiping still works.
				return false;
			}
		});
		// The preview layer is sized to the frame and kept hidden until startPreview shows a
		// slide.
		this.previewLayout.setVisibility(View.VISIBLE);
		this.previewLayout.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.CENTER));
		this.previewLayout.setVisibility(View.GONE);
		this.stickerLayout.setLayoutParams(new FrameLayout.LayoutParams(this.imageWidth, this.imageHeight, Gravity.CENTER_HORIZONTAL));

	}

	/**
	 * One FrameParams per selected image with empty image and overlay, offset 0,0 and size 256.
	 */
	void initSlideList() {
		AppData.frameParams = new ArrayList<FrameParams>();
		final int slideCnt = AppData.selectedImages.size();
		for (int i = 0; i < slideCnt; i++) {
			final FrameParams params = new FrameParams();
			params.image = null;
			params.overlay = null;
			params.left = 0;
			params.top = 0;
			params.size = 256;
			AppData.frameParams.add(params);
		}
	}

	/**
	 * Renders the slides one at a time: renderNext loads slide framesWritten, composeFrame draws
	 * it with filter, stickers and theme, and nextFrame writes the JPEG and moves on or starts
	 * FirstFrameSaver.
	 */
	public class FrameRenderer {
		Bitmap frameBitmap = null;
		Bitmap backgroundBitmap = null;

		public FrameRenderer() {
			VideoMakerActivity.this.frameCount = AppData.selectedImages.size();
			VideoMakerActivity.this.frameNumber = 1;
			VideoMakerActivity.this.framesWritten = 0;
			VideoMakerActivity.this.framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + "QyzxcTmp";
			// The theme overlay is decoded once per render, filtered if a filter is active, and
			// stretched to the frame size, then drawn over every frame.
			if (AppData.themePath != null) {
				final BitmapFactory.Options themeOptions = new BitmapFactory.Options();
				themeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(AppData.themePath.replace("file://", ""), themeOptions);
				themeOptions.inSampleSize = calculateInSampleSize(themeOptions, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight);
				themeOptions.inJustDecodeBounds = false;
				this.backgroundBitmap = BitmapFactory.decodeFile(AppData.themePath.replace("file://", ""), themeOptions);
				if (AppData.filterIndex != -1) {
					final BitmapFilter filter = new BitmapFilter(VideoMakerActivity.this.context, this.backgroundBitmap);
					this.backgroundBitmap = filter.apply(AppData.filterIndex, false);
					this.backgroundBitmap = Bitmap.createScaledBitmap(this.backgroundBitmap, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight, false);
				}
				else
					this.backgroundBitmap = Bitmap.createScaledBitmap(this.backgroundBitmap, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight, false);
			}
		}

		/**
		 * Writes frame_00000.jpg as a JPEG copy of frame_00001.jpg, then frees preview memory and
		 * starts the encoder.
		 */
		class FirstFrameSaver extends AsyncTask {
			protected Boolean saveFirstFrame(Void... arg0) {
				try {
					final File folder = new File(VideoMakerActivity.this.framesFolder);
					File frameFile = null;

					if (folder.exists()) {
						// Index 0 is written last, so the sequence gains a leading copy of the
						// first rendered frame.
						frameFile = new File(folder, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
					}

					FileOutputStream out = null;
					try {
						out = new FileOutputStream(frameFile);
						final String frameSrc = VideoMakerActivity.this.framesFolder + "/frame_00001.jpg";
						final Bitmap firstFrame = BitmapFactory.decodeFile(frameSrc);

						firstFrame.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.flush();
						out.close();
					}
					catch (final Exception ex) {
						ex.printStackTrace();
						if (out != null)
							out.close();
					}
					return true;
				}
				catch (final Exception ex) {
					return false;
				}
			}

			/**
			 * Clears per-slide settings, recycles the preview bitmap and destroys the loader
			 * before encoding.
			 */
			protected void onFirstFrameSaved(Boolean result) {
				super.onPostExecute(result);
				AppData.frameParams.clear();
				if (VideoMakerActivity.this.previewBitmap != null)
					VideoMakerActivity.this.previewBitmap.recycle();
				if (VideoMakerActivity.this.imageLoader != null) {
					VideoMakerActivity.this.imageLoader.clearMemoryCache();
					VideoMakerActivity.this.imageLoader.destroy();
				}
				new VideoEncodeTask().execute(new Void[0]);
			}

			@Override
			protected Object doInBackground(Object[] arg0) {
				return saveFirstFrame((Void[]) arg0);
			}

			@Override
			protected void onPostExecute(Object result) {
				onFirstFrameSaved((Boolean) result);

			}
		}

		/**
		 * Writes the composed frame as the next numbered JPEG at quality 70 and moves to the next
		 * slide; when framesWritten reaches frameCount it starts FirstFrameSaver.
		 */
		private void nextFrame() {
			// With no composed bitmap there is nothing to write, so the slide is only counted and
			// the loop continues.
			if (this.frameBitmap == null) {
				VideoMakerActivity.this.framesWritten++;
				if (VideoMakerActivity.this.framesWritten < VideoMakerActivity.this.frameCount) {
					renderNext();
				}
				else {
					new FirstFrameSaver().execute(new Void[0]);
				}
			}
			else {
				final File folder = new File(VideoMakerActivity.this.framesFolder);
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// frameNumber counts files written, while framesWritten counts slides processed;
				// frameNumber 3 gives frame_00003.jpg.
				final File frameFile = new File(folder, "frame_" + String.format(Locale.US, "%05d", VideoMakerActivity.this.frameNumber) + ".jpg");
				VideoMakerActivity.this.frameNumber++;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(frameFile);
					try {
						this.frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.flush();
						out.close();
					}
					catch (final Exception ex) {
						ex.printStackTrace();
						out.close();
						VideoMakerActivity.this.framesWritten++;
						if (VideoMakerActivity.this.framesWritten < VideoMakerActivity.this.frameCount) {
							renderNext();
						}
						else {
							new FirstFrameSaver().execute(new Void[0]);
						}
						return;
					}
				}
				catch (final Exception ex) {
					ex.printStackTrace();
					VideoMakerActivity.this.framesWritten++;
					if (VideoMakerActivity.this.framesWritten < VideoMakerActivity.this.frameCount) {
						renderNext();
					}
					else {
						new FirstFrameSaver().execute(new Void[0]);
					}
					return;
				}

				VideoMakerActivity.this.framesWritten++;
				if (VideoMakerActivity.this.framesWritten < VideoMakerActivity.this.frameCount) {
					renderNext();
				}
				else {
					new FirstFrameSaver().execute(new Void[0]);
				}
			}
		}

		/**
		 * framesWritten is both the progress count and the index of the next slide to load.
		 */
		void renderNext() {
			requestFrame(VideoMakerActivity.this.framesWritten);
		}

		/**
		 * Failure or cancellation still calls composeFrame with null, which then decodes the file
		 * directly.
		 */
		public void requestFrame(final int frame) {
			final String frameName = "file://" + VideoMakerActivity.this.framesDir + "/" + frame + ".jpg";
			VideoMakerActivity.this.imageLoader.loadImage(frameName, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
					composeFrame(bitmap, frame);
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					composeFrame(null, frame);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					composeFrame(null, frame);
				}
			});

		}

		/**
		 * Draws the slide at 0,0 unscaled on a new frame-sized canvas, so anything beyond
		 * imageWidth by imageHeight is clipped; stickers go on next and the theme last.
		 */
		public void composeFrame(Bitmap bmp, final int frame) {

			final String frameName = "file://" + VideoMakerActivity.this.framesDir + "/" + frame + ".jpg";
			if (bmp == null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(frameName.replace("file://", ""), options);
				options.inSampleSize = calculateInSampleSize(options, VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight);
				options.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(frameName.replace("file://", ""), options);
			}
			// The filter runs on the decoded slide before it is drawn; frames and preview use the
			// same AppData.filterIndex.
			if (AppData.filterIndex != -1) {
				final BitmapFilter filter = new BitmapFilter(VideoMakerActivity.this.context, bmp);
				bmp = filter.apply(AppData.filterIndex, false);

			}
			if (bmp != null) {
				this.frameBitmap = Bitmap.createBitmap(VideoMakerActivity.this.imageWidth, VideoMakerActivity.this.imageHeight, Bitmap.Config.ARGB_8888);
				final Canvas c = new Canvas(this.frameBitmap);
				c.drawBitmap(bmp, 0, 0, null);
				// Each sticker is drawn at its on-screen position, scaled to its on-screen size
				// and rotated by its view rotation.
				if (VideoMakerActivity.stickerViews.size() != 0) {
					for (int i = 0; i < VideoMakerActivity.stickerViews.size(); i++) {

						final SingleFingerView stickerView = VideoMakerActivity.stickerViews.get(i).view;
						final int imageX = (int) stickerView.getImageX();
						final int imageY = (int) stickerView.getImageY();
						final int imageWidth = stickerView.getImageWidth();
						final int imageHeight = stickerView.getImageHeight();
						final int rotation = (int) stickerView.getRotation();
						final BitmapDrawable bdrawable = (BitmapDrawable) stickerView.getBitmapDrawable();
						if (bdrawable.getBitmap() != null) {
							final Bitmap stickerBitmap = VideoMakerActivity.this.rotateScaleBitmap(bdrawable.getBitmap(), rotation, imageWidth, imageHeight);
							c.drawBitmap(stickerBitmap, imageX, imageY, null);
						}
					}
				}

				// The theme is drawn after the slide and stickers, so it covers them wherever its
				// pixels are opaque.
				if (this.backgroundBitmap != null)
					c.drawBitmap(this.backgroundBitmap, 0, 0, null);
			}

			nextFrame();
		}
	}

	/**
	 * Closes the progress dialog, opens VideoViewActivity with the output path, then ends the
	 * process.
	 */
	Runnable launchVideoRunnable = new Runnable() {
		@Override
		public void run() {
			if (VideoMakerActivity.this.progressDialog != null && VideoMakerActivity.this.progressDialog.isShowing()) {
				VideoMakerActivity.this.progressDialog.dismiss();
			}
			// Removing itself keeps a second queued run from opening the player twice.
			VideoMakerActivity.this.handler.removeCallbacks(VideoMakerActivity.this.launchVideoRunnable);
			final Intent player = new Intent(VideoMakerActivity.this.context, VideoViewActivity.class);
			player.putExtra("videourl", VideoMakerActivity.this.outputPath);
			player.putExtra("fromactivity", "vmaker");
			player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			VideoMakerActivity.this.startActivity(player);
			System.exit(0);

		}
	};

	/**
	 * Slides processed so far in the current render, reset by the FrameRenderer constructor.
	 */
	int framesWritten = 0;

	/**
	 * Runs the encoder in the background from the frame files and optional song, then cleans up
	 * and opens the player.
	 */
	class VideoEncodeTask extends AsyncTask {

		String[] ffmpegArgs = null;

		/**
		 * Builds ffmpeg-style arguments in one of three forms and passes them to the encoder; it
		 * always returns true.
		 */
		protected Boolean buildVideo(Void... arg0) {
			final BirthVideoMaker movieMaker = new BirthVideoMaker();
			if (PreferenceManager.isAudioAdded()) {
				// The comparison uses the song length left after the offset. Example: 10 s of
				// slides, a 180000 ms song and an offset of 30000 leave 150000, which is at least
				// 10000, so the first form is used.
				final int videoDuration = Math.round(VideoMakerActivity.this.totalSeconds) * 1000;
				VideoMakerActivity.this.mediaDuration = VideoMakerActivity.this.mediaDuration - VideoMakerActivity.this.playbackPosition;
				if (VideoMakerActivity.this.mediaDuration >= videoDuration) {
					// "-r 1/2.0" reads one image every 2 seconds; -ss, taken from the offset in
					// whole seconds (4500 ms gives 4), starts the audio input there; -shortest
					// ends the output with the shorter stream, here the slides.
					this.ffmpegArgs = new String[]{"ve", "-y", "-r", "1/" + VideoMakerActivity.this.secondsPerImage, "-i", VideoMakerActivity.this.framesFolder + "/frame_%5d" + ".jpg", "-ss",
							VideoMakerActivity.this.playbackPosition / 1000 + "", "-i", VideoMakerActivity.this.audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
							"-acodec", "aac", "-r", "2", "-pix_fmt", "yuv420p", "-strict", "experimental",
							"-shortest", "-preset", "ultrafast", VideoMakerActivity.this.outputPath};
					movieMaker.makeBirthVid(this.ffmpegArgs);
				}
				else {

					// When the song left is shorter than the slides, -shortest is left out so the
					// output keeps all the slides.
					this.ffmpegArgs = new String[]{"ve", "-y", "-r", "1/" + VideoMakerActivity.this.secondsPerImage, "-i", VideoMakerActivity.this.framesFolder + "/frame_%5d" + ".jpg", "-ss",
							VideoMakerActivity.this.playbackPosition / 1000 + "", "-i", VideoMakerActivity.this.audioPath, "-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
							"-acodec", "aac", "-r", "2", "-pix_fmt", "yuv420p", "-strict",
							"experimental", "-preset", "ultrafast", VideoMakerActivity.this.outputPath};
					movieMaker.makeBirthVid(this.ffmpegArgs);

				}
			}
			else {
				// Without a prepared song only the image sequence is encoded.
				this.ffmpegArgs = new String[]{"ve", "-y", "-r", "1/" + VideoMakerActivity.this.secondsPerImage, "-i", VideoMakerActivity.this.framesFolder + "/frame_%5d" + ".jpg",
						"-vcodec", "libx264", "-r", "2", "-pix_fmt", "yuv420p", "-preset", "ultrafast",
						VideoMakerActivity.this.outputPath};
				movieMaker.makeBirthVid(this.ffmpegArgs);
			}
			return true;
		}

		/**
		 * Removes the frame images and temp slides, resets the save state, registers the video
		 * with the media scanner and opens the player after 2 seconds.
		 */
		protected void onVideoBuilt(Boolean result) {
			super.onPostExecute(result);
			deleteImages(VideoMakerActivity.this.framesFolder);
			cleanTempFolder();
			PreferenceManager.setSaveState(0);

			// Scanning makes the new .mp4 visible to other apps through the media store.
			MediaScannerConnection.scanFile(VideoMakerActivity.this.context, new String[]{VideoMakerActivity.this.outputPath}, new String[]{"mp4"}, null);
			VideoMakerActivity.this.handler.postDelayed(VideoMakerActivity.this.launchVideoRunnable, 2000);
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return buildVideo((Void[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			onVideoBuilt((Boolean) result);
		}

		/**
		 * Shows a non-cancelable dialog while the encoder runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			VideoMakerActivity.this.progressDialog = new ProgressDialog(VideoMakerActivity.this.context);
			VideoMakerActivity.this.progressDialog.setMessage("Creating Wedding Video ");
			VideoMakerActivity.this.progressDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
			VideoMakerActivity.this.progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

			VideoMakerActivity.this.progressDialog.setCancelable(false);
			VideoMakerActivity.this.progressDialog.show();

		}
	}

	/**
	 * The toolbar back button follows the same three-level rules as the hardware back key.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Closes an open submenu; otherwise toggles the edit menu and swaps the icon between minimize
	 * and maximize. In landscape the button is hidden each time.
	 */
	View.OnClickListener minimizeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (VideoMakerActivity.this.isPlaying) {
				stopPreview();

			}
			if (VideoMakerActivity.this.subMenuState == 1) {
				VideoMakerActivity.this.subMenuState = 0;
				VideoMakerActivity.this.subMenu.setVisibility(View.GONE);
				VideoMakerActivity.this.editMenu.setVisibility(View.VISIBLE);
				VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				if (PreferenceManager.getOrientation().equals("landscape")) {
					VideoMakerActivity.this.minimizeButton.setVisibility(View.GONE);
				}
			}
			else {
				if (PreferenceManager.getOrientation().equals("landscape")) {
					VideoMakerActivity.this.minimizeButton.setVisibility(View.GONE);
				}
				if (VideoMakerActivity.this.editMenu.getVisibility() == View.GONE) {
					VideoMakerActivity.this.editMenu.setVisibility(View.VISIBLE);

					VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				}
				else {
					VideoMakerActivity.this.editMenu.setVisibility(View.GONE);
					VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menumaximize);
				}
			}
		}
	};

	/**
	 * The close icon shows that the minimize button will now close the music submenu.
	 */
	View.OnClickListener musicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoMakerActivity.this.minimizeButton.setVisibility(View.VISIBLE);
			VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showMusicMenu();
		}
	};

	/**
	 * Stops any running preview before asking for the video name.
	 */
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (VideoMakerActivity.this.isPlaying) {
				stopPreview();
			}
			showCaptionDialog();
		}
	};

	/**
	 * Same play and stop toggle as mClick and a pager tap.
	 */
	View.OnClickListener previewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (VideoMakerActivity.this.isPlaying) {
				stopPreview();
				VideoMakerActivity.this.subMenu.setVisibility(View.GONE);
				VideoMakerActivity.this.editMenu.setVisibility(View.VISIBLE);
				VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

			}
			else {
				startPreview();
				VideoMakerActivity.this.subMenu.setVisibility(View.GONE);
				VideoMakerActivity.this.editMenu.setVisibility(View.GONE);
				VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
			}

		}
	};

	/**
	 * The picked sticker comes back under request code 96.
	 */
	View.OnClickListener stickerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			startActivityForResult(new Intent(VideoMakerActivity.this.context, StickerActivity.class), 96);
		}
	};

	/**
	 * The close icon shows that the minimize button will now close the filter submenu.
	 */
	View.OnClickListener filterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VideoMakerActivity.this.minimizeButton.setVisibility(View.VISIBLE);
			VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showFilterMenu();
		}
	};

	/**
	 * The close icon shows that the minimize button will now close the theme submenu.
	 */
	View.OnClickListener themeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoMakerActivity.this.minimizeButton.setVisibility(View.VISIBLE);
			VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showThemeMenu();
		}
	};

	/**
	 * The close icon shows that the minimize button will now close the duration submenu.
	 */
	View.OnClickListener timeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			VideoMakerActivity.this.minimizeButton.setVisibility(View.VISIBLE);
			VideoMakerActivity.this.minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);

			showTimeMenu();
		}
	};
}
