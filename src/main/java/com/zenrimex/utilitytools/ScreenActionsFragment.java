package com.zenrimex.utilitytools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zenrimex.core.R;

/**
 * Floating actions over the remote screen (keyboard, touch mode, photo, screenshot, FTP, board).
 * It also hosts the BlackBoardFragment in its board container.
 */
public final class ScreenActionsFragment extends Fragment {
    private static final String BOARD_TAG = "black_board";
    // ScreenReceiverActivity's request code that resumes takeScreenshot once storage is granted
    private static final int REQUEST_SCREENSHOT_STORAGE = 1;

    private View menu;
    private BlackBoardFragment board;

    private final BlackBoardFragment.BoardListener boardListener = new BlackBoardFragment.BoardListener() {
        @Override
        public void onClose() {
            closeBlackBoard();
        }

        @Override
        public void onSizeChanged(int width, int height) {
        }
    };

    public static ScreenActionsFragment newInstance() {
        return new ScreenActionsFragment();
    }

    private ScreenReceiverActivity host() {
        Activity activity = getActivity();
        return activity instanceof ScreenReceiverActivity ? (ScreenReceiverActivity) activity : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_actions, container, false);
        menu = view.findViewById(R.id.action_menu);
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.getVisibility() == View.VISIBLE) {
                    animateFloatingMenu(getActivity());
                } else {
                    menu.setVisibility(View.VISIBLE);
                    menu.setAlpha(0f);
                    menu.animate().alpha(1f).setDuration(200);
                }
            }
        });
        view.findViewById(R.id.keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenReceiverActivity activity = host();
                if (activity != null && activity.getTextureView() != null) {
                    activity.getTextureView().requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                animateFloatingMenu(activity);
            }
        });
        view.findViewById(R.id.touch_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenReceiverActivity activity = host();
                StreamTextureView screen = activity != null ? activity.getTextureView() : null;
                if (screen != null) {
                    screen.setTouchMode(screen.getTouchMode() == StreamTextureView.TouchMode.TRACKPAD
                            ? StreamTextureView.TouchMode.MULTITOUCH : StreamTextureView.TouchMode.TRACKPAD);
                    v.setAlpha(screen.getTouchMode() == StreamTextureView.TouchMode.MULTITOUCH ? 1f : 0.5f);
                }
                animateFloatingMenu(activity);
            }
        });
        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenReceiverActivity activity = host();
                if (activity != null && activity.requestCameraPermission(activity)) {
                    activity.takePhoto(activity);
                }
                animateFloatingMenu(activity);
            }
        });
        view.findViewById(R.id.screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenReceiverActivity activity = host();
                if (activity != null && activity.requestStoragePermission(REQUEST_SCREENSHOT_STORAGE)) {
                    activity.takeScreenshot();
                }
                animateFloatingMenu(activity);
            }
        });
        view.findViewById(R.id.data_cable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenReceiverActivity activity = host();
                if (activity != null) {
                    activity.toggleFtpServer();
                }
            }
        });
        view.findViewById(R.id.black_board).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFloatingMenu(getActivity());
                showBlackBoard();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A board restored with the fragment has lost its listener
        board = (BlackBoardFragment) getChildFragmentManager().findFragmentByTag(BOARD_TAG);
        if (board != null) {
            board.setBoardListener(boardListener);
        }
    }

    /**
     * Shows the blackboard over the remote screen, unless it is already shown.
     */
    public void showBlackBoard() {
        if (board != null) return;
        // The board's surface is black until drawn on; the PC's board is sent the same colour.
        board = BlackBoardFragment.Companion.newInstance(Color.BLACK, boardListener);
        getChildFragmentManager().beginTransaction().replace(R.id.board_container, board, BOARD_TAG).commit();
        ScreenReceiverActivity activity = host();
        if (activity != null) {
            activity.setCallback(board);
        }
    }

    private void closeBlackBoard() {
        if (board == null) return;
        getChildFragmentManager().beginTransaction().remove(board).commit();
        board = null;
    }

    /**
     * The menu key opens or closes the floating menu.
     */
    public void handleKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && getView() != null) {
            getView().findViewById(R.id.fab).performClick();
        }
    }

    /**
     * Closes the blackboard or, failing that, the open floating menu. Returns false when there was
     * nothing to close.
     */
    public boolean animateFloatingMenu(Activity activity) {
        if (board != null) {
            closeBlackBoard();
            return true;
        }
        if (menu == null || menu.getVisibility() != View.VISIBLE) {
            return false;
        }
        menu.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                menu.setVisibility(View.GONE);
            }
        });
        if (activity instanceof ScreenReceiverActivity) {
            ((ScreenReceiverActivity) activity).scheduleHideUi(300);
        }
        return true;
    }
}
