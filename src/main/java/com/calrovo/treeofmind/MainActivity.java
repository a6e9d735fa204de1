/*
 * Hosts a full-screen WebView page that talks to a local EEG WebSocket service, inside a layout
 * that can be rotated in 90° steps. onCreate builds the view tree, restores the saved rotation and
 * wires one DeviceEventHandler into the socket manager and its server. It then creates the device
 * component and, only if that initialized, starts the service. A successful start builds the page
 * URL, loads it when the network allows and checks for updates in the background. onResume offers
 * a downloaded update package, and onDestroy unhooks the handlers and shuts the socket manager
 * down before releasing views.
 */
package com.calrovo.treeofmind;

import W.WindowCallback;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import M.WindowInsetsHelper;

import N0.RetryClickListener;

import g.ActionBarHelper;
import g.AppCompatInitializer;
import android.app.Dialog;
import g.LifecycleCallback;
import g.AppCompatBaseActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ble.device.AppUpdateUtils;
import app.cleardevice.ClearDeviceComponent;
import app.cleardevice.ClearDialogConfig;
import app.eeg.server.EegWebSocketManager;
import app.eeg.server.EegWebSocketServer;
import app.ui.DeviceEventHandler;
import app.ui.ErrorDialogRunnable;
import app.ui.MainDelayedTask;
import app.ui.MainWebChromeClient;
import app.ui.MainWebViewClient;

import com.calrovo.treeofmind.update.UpdateActionRunnable;
import com.calrovo.treeofmind.update.UpdateCheckTask;

import p0.RotatableLayout;

import t0.BridgeHost;

import t1.NoNetworkView;

import event.BridgeMessage;
import event.EventType;

/**
 * MainActivity
 *
 * 全屏模式 + 屏幕旋转开关
 *  ✅ sharedPreferences：读写屏幕旋转设置，应用启动时恢复
 *  ✅ 启动时检查已下载的更新安装包，并在后台检查新版本
 */


public class MainActivity extends AppCompatBaseActivity {

	/**
	 * Listed in the same order as rotation modes 1 to 4 in applyRotation, so mode m pairs with
	 * index m-1.
	 */
	public static final String[] rotationLabels = {
		"正常",
		"向左旋转 90°",
		"向右旋转 90°",
		"倒置 180°"
	};
	/**
	 * Stays null until startServiceAndLoad succeeds; checkNetworkAndLoad does nothing while it is
	 * null.
	 */
	public String url;
	public WebView webView;
	public ProgressBar progressBar;
	public BridgeHost bridgeHost;
	public FrameLayout container;
	public RotatableLayout rotationLayout;
	public NoNetworkView noNetworkView;
	/**
	 * Dismissed in onDestroy only if it is non-null and still showing.
	 */
	public Dialog dialog;
	/**
	 * 设备服务初始化失败时的错误信息
	 */
	public String initError;
	public ClearDeviceComponent deviceComponent;
	public long startTime;
	public boolean pageLoaded;
	public boolean lastDataReady;

	/**
	 * 发送事件
	 */
	public static void dispatchEvent(MainActivity activity, EventType eventType, Object payload) {
		// Events sent before onCreate has created bridgeHost are dropped silently rather than
		// queued.
		BridgeHost host = activity.bridgeHost;
		if (host != null) {
			BridgeMessage message = new BridgeMessage(eventType, payload);
			host.manager.broadcast(message);
		}
	}

	/**
	 * Both registrations happen at construction, so they are in place before onCreate runs.
	 */
	public MainActivity() {
		// 注册 AppCompat 的状态保存与上下文可用回调
		stateRegistry.registerProvider("androidx:appcompat", new AppCompatInitializer(this));
		addContextListener(new LifecycleCallback(this));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 保持屏幕常亮 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Called before any content view is set so the activity starts without status or
		// navigation bars; onResume repeats it.
		hideSystemUi();

		// ── 1. 构建视图树 ────────────────────────
		rotationLayout = new RotatableLayout(this);
		container = new FrameLayout(this);

		webView = new WebView(this);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);                // 启用 JavaScript 执行
		settings.setDomStorageEnabled(true);                // 支持 localStorage / sessionStorage
		settings.setDatabaseEnabled(true);                  // 支持 Web SQL 数据库
		settings.setAllowFileAccess(true);                  // 允许访问本地文件系统
		settings.setMediaPlaybackRequiresUserGesture(false); // 允许自动播放媒体，无需用户交互
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // 不允许 HTTPS 页面加载 HTTP 资源
		settings.setUseWideViewPort(true);                  // 使用宽视口（viewport），支持响应式布局
		settings.setLoadWithOverviewMode(true);             // 自动缩放内容以适应屏幕宽度
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);    // 默认缓存模式
		// The marker is appended to the default user agent instead of replacing it, so the page
		// still receives the normal WebView string.
		settings.setUserAgentString(settings.getUserAgentString() + " BridgeTalk-Android"); // 添加自定义标识到 User-Agent

		webView.setWebViewClient(new MainWebViewClient(this));
		webView.setWebChromeClient(new MainWebChromeClient(this));

		// ── 无网络提示视图 ─────────────────────
		noNetworkView = new NoNetworkView(this);
		noNetworkView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{Color.parseColor("#F0F4FF"), Color.parseColor("#E8F0FE")}));
		noNetworkView.setVisibility(View.GONE);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER;
		noNetworkView.addView(content, contentParams);

		// 图标
		noNetworkView.iconView = new ImageView(this);
		Drawable icon = getDrawable(2131165342);
		noNetworkView.iconView.setImageDrawable(icon);
		int iconSize = NoNetworkView.dpToPx(this, 96);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.bottomMargin = NoNetworkView.dpToPx(this, 32);
		content.addView(noNetworkView.iconView, iconParams);

		// 标题
		TextView title = new TextView(this);
		title.setText("没有网络连接");
		title.setTextColor(Color.parseColor("#1A1A2E"));
		title.setTextSize(22.0F);
		Typeface bold = Typeface.DEFAULT_BOLD;
		title.setTypeface(bold);
		title.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = NoNetworkView.dpToPx(this, 12);
		content.addView(title, titleParams);

		// 说明文字
		TextView hint = new TextView(this);
		hint.setText("请检查 WiFi 或移动数据设置\n确保设备已连接到网络");
		hint.setTextColor(Color.parseColor("#8890A4"));
		hint.setTextSize(14.0F);
		hint.setGravity(Gravity.CENTER);
		hint.setLineSpacing(0.0F, 1.5F);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		hintParams.bottomMargin = NoNetworkView.dpToPx(this, 36);
		content.addView(hint, hintParams);

		// 重新连接按钮（圆角 + 水波纹）
		TextView retryButton = new TextView(this);
		retryButton.setText("  重新连接  ↺  ");
		retryButton.setTextColor(Color.WHITE);
		retryButton.setTextSize(15.0F);
		retryButton.setTypeface(bold);
		retryButton.setGravity(Gravity.CENTER);
		retryButton.setPadding(NoNetworkView.dpToPx(this, 32), NoNetworkView.dpToPx(this, 14),
			NoNetworkView.dpToPx(this, 32), NoNetworkView.dpToPx(this, 14));
		GradientDrawable buttonBackground = new GradientDrawable();
		buttonBackground.setColor(Color.parseColor("#4A90D9"));
		buttonBackground.setCornerRadius(NoNetworkView.dpToPx(this, 28));
		GradientDrawable rippleMask = new GradientDrawable();
		rippleMask.setColor(Color.WHITE);
		rippleMask.setCornerRadius(NoNetworkView.dpToPx(this, 28));
		// The white mask limits the ripple to the same 28dp rounded shape as the blue background,
		// so the press effect does not spill past the pill.
		retryButton.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#60FFFFFF")),
			buttonBackground, rippleMask));
		retryButton.setOnClickListener(new RetryClickListener(4, noNetworkView));
		content.addView(retryButton, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		// Retrying reruns the full connectivity check, which either loads the page or keeps the
		// notice visible.
		noNetworkView.setRetryCallback(this::checkNetworkAndLoad);

		// ── 进度条 ─────────────────────
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);

		// ── 容器子视图：WebView(底) + NoNetworkView(中) + ProgressBar(顶) ──
		container.addView(webView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(noNetworkView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		// Height is 3dp rounded to whole pixels, e.g. density 2.75 gives 8.25 and so 8 px; being
		// added last, the bar draws above the WebView and the notice.
		container.addView(progressBar, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			Math.round(3 * getResources().getDisplayMetrics().density)));

		rotationLayout.addView(container, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(rotationLayout);

		// 恢复保存的屏幕旋转设置
		SharedPreferences prefs = getSharedPreferences("display_settings", MODE_PRIVATE);
		// Defaults to mode 1 when nothing is stored, and any stored value outside 1..4 is reset to
		// 1 on the next line.
		int saved = prefs.getInt("screen_rotation", 1);
		if (saved < 1 || saved > 4) saved = 1;
		// Neither saved nor reloaded here, because the stored value is simply being reapplied and
		// no page has been loaded yet.
		applyRotation(saved, false, false);


		getCallbackRegistry().register(this, new WindowCallback(this));

		// ── 2. 业务初始化 ───────────────────
		bridgeHost = new BridgeHost(getApplicationContext());

		EegWebSocketManager manager = EegWebSocketManager.getInstance(getApplicationContext());
		DeviceEventHandler handler = new DeviceEventHandler(this);
		manager.deviceEventHandler = handler;
		// The server may not exist yet, so the same handler is set on both the manager and, when
		// present, its server.
		EegWebSocketServer server = (EegWebSocketServer) manager.server;
		if (server != null) {
			server.deviceEventHandler = handler;
		}

		// 扩展操作：屏幕方向（文案与回调必须同时设置）
		ClearDialogConfig config = new ClearDialogConfig();
		config.label = "屏幕方向";
		config.action = new MainDelayedTask(this, 0);
		// Trimming means a whitespace-only label counts as absent; with a non-null action that
		// mismatch throws below.
		String label = config.label == null ? null : config.label.trim();
		boolean hasLabel = label != null && !label.isEmpty();
		boolean hasAction = config.action != null;
		// Both are set here, a non-empty label and a non-null action, so this check passes.
		if (hasLabel != hasAction) {
			throw new IllegalStateException("扩展操作的文案与回调必须同时设置");
		}
		config.label = label;

		ClearDialogConfig dialogConfig = new ClearDialogConfig();
		dialogConfig.label = config.label;
		dialogConfig.action = config.action;

		// The component gets two fresh handler instances, separate from the one wired into the
		// socket manager above.
		deviceComponent = new ClearDeviceComponent(
			this,
			dialogConfig,
			new DeviceEventHandler(this),
			new DeviceEventHandler(this));

		if (!deviceComponent.initialized) {
			// ❌ 初始化失败，弹出阻断弹窗，不再继续初始化
			String error = initError != null ? initError : "未知错误";
			String message = "脑电设备服务初始化失败，应用无法扫描或连接头环。\n\n"
				+ "请重启应用；如果仍然失败，请联系工作人员。\n\n"
				+ "错误信息：" + error;
			// Returning here means the socket service is never started and url stays null.
			runOnUiThread(new ErrorDialogRunnable(this, "脑电服务初始化失败", message, null));
			return; // 阻断后续业务逻辑
		}

		startServiceAndLoad();

	}

	@Override
	public final void onDestroy() {
		// The handler references are cleared first so that no device event reaches this activity
		// while it is being destroyed.
		EegWebSocketManager manager = EegWebSocketManager.getInstance(getApplicationContext());
		manager.deviceEventHandler = null;
		EegWebSocketServer s = (EegWebSocketServer) manager.server;
		if (s != null) s.deviceEventHandler = null;

		// 停止数据通道服务
		synchronized (manager) {
			// The shutdown runs under the manager's monitor so the server, running flag and
			// executor are reset together.
			EegWebSocketServer server = (EegWebSocketServer) manager.server;
			if (server != null) {
				try {
					// Any Throwable from stop is swallowed so the remaining fields are still
					// cleared.
					server.stop();
				} catch (Throwable ignored) {
				}
				manager.server = null;
			}
			((AtomicBoolean) manager.running).set(false);
			manager.errorMessage = null;
			ExecutorService executor = (ExecutorService) manager.executor;
			if (executor != null) {
				// shutdown lets already submitted tasks finish but accepts no new ones.
				executor.shutdown();
				manager.executor = null;
			}
		}

		if (deviceComponent != null) {
			deviceComponent.release();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (webView != null) {
			webView.destroy();
		}
		// The superclass call comes last, after the device component, dialog and WebView have been
		// released.
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The package is looked for in the app's own external downloads directory under one fixed
		// file name.
		File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update-treeofmind-basic.apk");

		if (apk.exists()) {
			try {
				PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
				// If the archive cannot be parsed, info is null and the file is kept; a parsed
				// package that belongs to another app or is not newer is deleted. For example,
				// with version 12 installed, an archive at 12 is deleted and one at 13 is offered.
				boolean matched = info != null && getPackageName().equals(info.packageName);
				// 若包名一致且该安装包版本号 > 当前安装版
				if (matched && info.versionCode > AppUpdateUtils.getVersionCode(this)) {
					runOnUiThread(new UpdateActionRunnable(this, apk, 0));
				} else if (info != null) {
					// 包名不符或版本未升高，直接删除无效安装包
					apk.delete();
				}
			} catch (Exception ignored) {
				// 异常不应阻塞 UI
			}
		}
		// 重新进入时 System UI 会恢复，确保每次 onResume 都隐藏
		hideSystemUi();
	}

	/**
	 * @param mode       1=正常, 2=向左旋转 90°, 3=向右旋转 90°, 4=倒置 180°
	 * @param save       是否保存到 SharedPreferences
	 * @param autoReload 角度变化时是否自动刷新页面
	 */
	public final void applyRotation(int mode, boolean save, boolean autoReload) {
		// ── 输入校验 ──
		if (mode < 1 || mode > 4) {
			// An out-of-range mode changes nothing, not even the stored preference.
			return;
		}

		// ── 前置检查：RotatableLayout 未初始化 ──
		if (rotationLayout == null) {
			// Guards calls made before onCreate has built the rotatable layout.
			return;
		}

		// ── 计算目标角度 ──
		int rotation = switch (mode) {
			case 1 -> 0;
			// Mode 2 rotates left, which is expressed as 270° clockwise, while mode 3 rotates
			// right as 90°.
			case 2 -> 270;
			case 3 -> 90;
			case 4 -> 180;
			default -> 0;
		};
		// Read before setAngle so the old and new angles can be compared; e.g. going from 0 with
		// mode 3 gives 90 and counts as a change.
		int currentAngle = rotationLayout.getAngle();
		// 仅在角度真正发生变化时触发刷新；save / autoReload 仅控制持久化 / 刷新这两项外部副作用。
		boolean angleChanged = currentAngle != rotation;

		// ── 切换构图 ──
		rotationLayout.setAngle(rotation);


		// ── 是否保存设置 ──
		if (save) {
			// Saving happens even when the angle is unchanged, so reselecting the current mode
			// still rewrites the stored value.
			SharedPreferences prefs = getSharedPreferences("display_settings", MODE_PRIVATE);
			// 写入当前选中的旋转模式
			prefs.edit().putInt("screen_rotation", mode).apply();
		}

		// ── 是否自动刷新页面 ──
		if (autoReload && angleChanged && webView != null) {
			// Needs all three: the caller asked for a reload, the angle really changed, and a
			// WebView exists.
			webView.reload();
		}
	}

	/**
	 * 保持全屏、隐藏系统 UI（WindowInsets API / 旧版本兼容）
	 */
	public final void hideSystemUi() {
		// 隐藏 ActionBar
		if (getActionBarHelper() != null) {
			ActionBarHelper ab = getActionBarHelper();
			// The hidden flag ensures applyState runs only the first time, not on every resume.
			if (!ab.hidden) {
				ab.hidden = true;
				ab.applyState(false);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsHelper.prepareInsets(getWindow());
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				// On Android 11 and above the bars are hidden through the insets controller; older
				// versions use the sticky immersive flags instead.
				controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				WindowInsetsHelper.restoreInsets(controller);
			}
		} else {
			//noinspection deprecation
			getWindow().getDecorView().setSystemUiVisibility(
				android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
					| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			);
		}
	}

	/**
	 * 检查网络连通性（基于 {@link android.net.Network}）：
	 * <ul>
	 *   <li>网络可用且具备互联网能力（{@code NET_CAPABILITY_INTERNET}） → 加载首页，隐藏提示</li>
	 *   <li>网络不可用 → 显示提示视图，隐藏 WebView</li>
	 * </ul>
	 */
	public final void checkNetworkAndLoad() {
		// 尚未拿到页面 URL 时无法加载首页，直接忽略
		if (url == null) return;

		// Remains false when the connectivity service, the active network or its capabilities are
		// unavailable.
		boolean networkAvailable = false;

		// —— 使用 ConnectivityManager + Network + NetworkCapabilities 检查连通性 —— //
		ConnectivityManager connectivityManager =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork != null) {
				NetworkCapabilities caps =
					connectivityManager.getNetworkCapabilities(activeNetwork);
				// Requires both a Wi-Fi, cellular or Ethernet transport and the internet
				// capability; a network on any other transport, such as Bluetooth, counts as no
				// network.
				if (caps != null
					&& (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
					&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
					networkAvailable = true;
				}
			}
		}

		if (networkAvailable) {
			noNetworkView.hide();
			webView.setVisibility(View.VISIBLE);
			// Each successful check loads the URL again rather than keeping the current page.
			webView.loadUrl(url);
		} else {
			webView.setVisibility(View.GONE);
			// Fading in only from a hidden state keeps repeated failed retries from restarting the
			// animation.
			if (noNetworkView.getVisibility() != View.VISIBLE) {
				// 淡入显示提示视图，并让图标呼吸闪烁
				noNetworkView.setAlpha(0.0F);
				noNetworkView.setVisibility(View.VISIBLE);
				noNetworkView.animate().alpha(1.0F).setDuration(300L).start();
				Animator pulse = noNetworkView.pulseAnimator;
				// A new pulse is made only when none is running, so repeated calls do not stack
				// animators on the icon.
				if (pulse == null || !pulse.isRunning()) {
					// Alpha swings between 1.0 and 0.35 over 800 ms, and in reverse mode one full
					// breath takes 1.6 s, repeating without end.
					noNetworkView.pulseAnimator = ObjectAnimator.ofFloat(noNetworkView.iconView, "alpha", 1.0F, 0.35F);
					noNetworkView.pulseAnimator.setDuration(800L);
					noNetworkView.pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
					noNetworkView.pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
					noNetworkView.pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					noNetworkView.pulseAnimator.start();
				}
				Log.d("NoNetworkView", "show");
			}
		}
	}

	/**
	 * 启动 WebSocket 服务并加载页面；启动失败时弹出错误提示。
	 */
	public final void startServiceAndLoad() {
		boolean started;
		EegWebSocketManager manager = EegWebSocketManager.getInstance(getApplicationContext());
		try {
			// Counts as started only when start reports success and a positive port; any Throwable
			// is logged and treated as a failure.
			started = manager.start() && manager.port > 0;
		} catch (Throwable e) {
			Log.e("MainActivity", "WebSocket service check failed", e);
			started = false;
		}
		if (started) {
			int port = bridgeHost.manager.port;
			// The port is read from bridgeHost's manager, e.g. port 8765 yields a wsPort=8765
			// query parameter.
			url = "https://www.web-host.example/treeofmind?wsPort=" + port;
			checkNetworkAndLoad();

			// 后台检查更新
			ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
			// The single-thread executor runs only the update check; shutting it down right away
			// lets that task finish and the thread then end.
			updateExecutor.execute(new UpdateCheckTask(this));
			updateExecutor.shutdown();
		} else {
			// A null or blank error message is shown as the generic unknown-error text.
			String msg = (String) manager.errorMessage;
			String warning = "本机脑电数据通道启动失败，脑电大树无法接收设备数据。\n\n"
				+ "请重试或重启应用；如果仍然失败，请联系工作人员。\n\n"
				+ "错误信息：" + (msg == null || msg.trim().isEmpty() ? "未知错误" : msg);
			// Unlike the device-failure dialog in onCreate, this one is given a MainDelayedTask
			// with mode 1 as its listener.
			MainDelayedTask listener = new MainDelayedTask(this, 1);
			runOnUiThread(new ErrorDialogRunnable(this, "系统服务启动失败", warning, listener));
		}
	}

}
