/*
 * Builds a text input bar inside the activity's ui_layout frame, then shows it, lifts it above the
 * soft keyboard and recalls earlier entries. The constructor inflates the bar and wires a slash
 * key, two history buttons and the editor action, then starts it hidden. Submitted text goes into
 * a newest-first history and is passed to the owning activity, which must implement InputListener.
 * ShowInputLayout and HideInputLayout share the visibility flag that gates the keyboard offset,
 * and they keep unsent text between openings.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;

import java.util.ArrayList;

public class CustomKeyboard  {

    /**
     * The owning activity implements this to receive each submitted line, including empty ones.
     */
    @FunctionalInterface
    public interface InputListener {
        void OnInputEnd(String input);
    }

    private LinearLayout mInputLayout = null;
    private EditText     mInputEt = null;
    private ConstraintLayout mRootLayout = null;
    private Button mButtonSlash = null;
    private Button mButtonHistoryNext = null;
    private Button mButtonHistoryPrev = null;

    private Activity mContext = null;

    private boolean mIsShowing;
    /**
     * Text left in the field when the bar was last hidden; ShowInputLayout puts it back.
     */
    private String  mSavedInput = null;

    private static final int MAX_HISTORY = 20;
    /**
     * Submitted lines with the newest at index 0, capped at MAX_HISTORY.
     */
    private final ArrayList<String> mInputHistory = new ArrayList<>();
    /**
     * Position in mInputHistory being shown; -1 means the user's own draft is in the field.
     */
    private int mCurrentHistoryMessage = -1;
    /**
     * What was typed before history browsing began, restored when stepping back past index 0.
     */
    private String mHistoryDraft = "";
    /**
     * Pending runnable that opens the soft keyboard; a hide or a fresh show cancels it, so a late
     * post cannot open the keyboard after the bar is gone.
     */
    private Runnable mAnimTask = null;

    public CustomKeyboard(Activity mContext) {
        mIsShowing = false;
        this.mContext = mContext;

        FrameLayout uiLayout = mContext.findViewById(R.id.ui_layout);
        ConstraintLayout keyboardLayout = (ConstraintLayout) mContext.getLayoutInflater()
                .inflate(R.layout.layout_keyboard, uiLayout, false);
        uiLayout.addView(keyboardLayout);

        mRootLayout = keyboardLayout;
        mInputLayout = keyboardLayout.findViewById(R.id.main_input);
        mInputEt = keyboardLayout.findViewById(R.id.main_et_input);
        mButtonSlash = keyboardLayout.findViewById(R.id.main_but_input_slash);
        mButtonHistoryPrev = keyboardLayout.findViewById(R.id.main_but_input_prev);
        mButtonHistoryNext = keyboardLayout.findViewById(R.id.main_but_input_next);

        installImePositioning();

        mButtonSlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectionStart gives -1 when the field has no cursor, so it is clamped to 0
                // and the slash goes at the start.
                int cursor = Math.max(0, mInputEt.getSelectionStart());
                mInputEt.getText().insert(cursor, "/");
            }
        });

        mButtonHistoryPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field already holds the draft, so there is nothing newer to step to.
                if (mCurrentHistoryMessage < 0) {
                    return;
                }
                mCurrentHistoryMessage--;
                // Stepping from index 0 to -1 brings back the saved draft instead of a history
                // entry.
                setHistoryText(mCurrentHistoryMessage >= 0
                        ? mInputHistory.get(mCurrentHistoryMessage)
                        : mHistoryDraft);
            }
        });

        mButtonHistoryNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInputHistory.isEmpty()) {
                    return;
                }
                // The first step into history saves the current text so that Prev can restore it.
                if (mCurrentHistoryMessage < 0) {
                    mHistoryDraft = mInputEt.getText().toString();
                }
                // Larger indices are older entries; at the oldest one the index stays put and that
                // entry is shown again. With three entries, presses go 0, 1, 2, 2.
                if (mCurrentHistoryMessage + 1 < mInputHistory.size()) {
                    mCurrentHistoryMessage++;
                }
                setHistoryText(mInputHistory.get(mCurrentHistoryMessage));
            }
        });

        mInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter counts only on its key-up event, so each press submits once.
                boolean enterDown = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP;

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO
                        || enterDown) {
                    Editable text = mInputEt.getText();
                    if (text != null) {
                        String input = text.toString();
                        // The field is cleared before dispatch, so a later HideInputLayout saves
                        // an empty draft rather than the sent text.
                        mInputEt.setText("");
                        OnInputEnd(input);
                    }
                    return true;
                }
                return false;
            }
        });

        // Starts hidden, which also records the field's initial text as the saved input.
        HideInputLayout();
    }

    public void ShowInputLayout() {
        // A repeat call only refocuses the field and leaves the history position and text as they
        // are.
        if (mIsShowing) {
            mInputEt.requestFocus();
            return;
        }

        mIsShowing = true;
        if (mAnimTask != null) {
            mInputLayout.removeCallbacks(mAnimTask);
            mAnimTask = null;
        }
        mInputLayout.setVisibility(View.VISIBLE);
        mInputEt.requestFocus();
        // Asks for fresh insets so the offset listener runs now that mIsShowing is true, because
        // inset events were ignored while the bar was hidden.
        mRootLayout.requestApplyInsets();
        mAnimTask = new Runnable() {
            @Override
            public void run() {
                mInputEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInputEt, InputMethodManager.SHOW_IMPLICIT);
                mAnimTask = null;
            }
        };
        // Posting runs the keyboard request on a later turn of the UI thread's queue, after the
        // visibility change above.
        mInputLayout.post(mAnimTask);
        mCurrentHistoryMessage = -1;

        if (mSavedInput != null) {
            mInputEt.setText(mSavedInput);
            // Puts the cursor after the restored text.
            mInputEt.setSelection(mInputEt.getText().length());
        }
    }

    public void HideInputLayout() {
        mIsShowing = false;
        mCurrentHistoryMessage = -1;

        // Keeps the unsent text so the next ShowInputLayout can restore it.
        if (mInputEt.getEditableText() != null) {
            mSavedInput = mInputEt.getEditableText().toString();
        }

        if (mAnimTask != null) {
            mInputLayout.removeCallbacks(mAnimTask);
            mAnimTask = null;
        }

        // Without a window token there is no window to hide the keyboard from, so the call is
        // skipped.
        if (mInputEt.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
        }

        mInputEt.clearFocus();
        mInputLayout.setVisibility(View.GONE);
        // Translation is reset here because updateImeOffset ignores insets while the bar is hidden
        // and would never clear it.
        mInputLayout.setTranslationY(0);
    }

    private void OnInputEnd(String str) {
        // Empty lines and a repeat of the newest entry are not stored, and when the list is full
        // the oldest entry at the end is dropped first. Sending "a" twice keeps one "a", while
        // "a", "b", "a" keeps three.
        if (!str.isEmpty() && (mInputHistory.isEmpty() || !str.equals(mInputHistory.get(0)))) {
            if (mInputHistory.size() >= MAX_HISTORY) {
                mInputHistory.remove(mInputHistory.size() - 1);
            }
            mInputHistory.add(0, str);
        }
        // Resets browsing, then hands the text to the activity, which must implement InputListener
        // for the cast below to succeed.
        mCurrentHistoryMessage = -1;
        ((InputListener)mContext).OnInputEnd(str);
    }

    private void setHistoryText(String text) {
        mInputEt.setText(text);
        mInputEt.setSelection(mInputEt.getText().length());
    }

    private void installImePositioning() {
        // API 30 and later report the IME height directly through WindowInsets; older versions
        // infer it from the visible display frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mRootLayout.setOnApplyWindowInsetsListener((view, insets) -> {
                int imeOffset = insets.isVisible(WindowInsets.Type.ime())
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom
                        : 0;
                updateImeOffset(imeOffset);
                // The insets are returned unconsumed so that child views still receive them.
                return insets;
            });
        } else {
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect visibleFrame = new Rect();

                @Override
                public void onGlobalLayout() {
                    mRootLayout.getWindowVisibleDisplayFrame(visibleFrame);
                    int rootHeight = mRootLayout.getRootView().getHeight();
                    // The hidden height is the part of the root view below the visible frame's
                    // bottom. A root of 2400px with a frame bottom of 1500px gives 900px, and at
                    // density 3 that passes the 300px threshold, while a 130px gap gives 0.
                    int keyboardHeight = Math.max(0, rootHeight - visibleFrame.bottom);
                    float density = mRootLayout.getResources().getDisplayMetrics().density;
                    // Only a hidden area taller than 100dp is taken to be the soft keyboard
                    updateImeOffset(keyboardHeight > (100 * density) ? keyboardHeight : 0);
                }
            });
        }
    }

    private void updateImeOffset(int imeBottom) {
        // Inset changes that arrive while the bar is hidden are ignored.
        if (!mIsShowing || mInputLayout == null) {
            return;
        }

        // The bar moves up by the IME height, and negative input is clamped: 900 gives -900, and
        // -5 gives 0.
        float targetY = -Math.max(0, imeBottom);
        // Set only when the value changes, because inset and layout callbacks fire repeatedly.
        if (mInputLayout.getTranslationY() != targetY) {
            mInputLayout.setTranslationY(targetY);
        }
    }

    public boolean IsShowing() {
        return mIsShowing;
    }
}
