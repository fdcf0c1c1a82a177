/*
 * Collects filter settings: a minimum score and a minimum discount from two seek bars, and a sex
 * choice from three buttons that act as a single-choice group. show sets the bar maxima from
 * SystemBoot or from fallback values, and the getters read the current state. saveOldValues and
 * hasChanged together let a caller take a snapshot of the settings and later test whether the user
 * changed any of them.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.parser.SystemBoot;

public class SeekFilterDialog extends BaseWrapDialog implements View.OnClickListener {

    private SeekBar scoreSeekBar;
    private SeekBar crazySeekBar;

    private TextView scorePrompt;
    private TextView crazyPrompt;

    private Button buttonSexAll;
    private Button buttonSexMan;
    private Button buttonSexGirl;

    /**
     * Snapshot taken by saveOldValues; only meaningful after that call.
     */
    private int scoreMinum;
    private int crazyMinum;
    private String sexSelected;

    public SeekFilterDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    protected SeekFilterDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        this(context, R.style.index_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public SeekFilterDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.dialog_seekfilter);
        scoreSeekBar = (SeekBar) findViewById(R.id.scoreSeekBar);
        crazySeekBar = (SeekBar) findViewById(R.id.crazySeekBar);
        scorePrompt = (TextView) findViewById(R.id.scorePrompt);
        crazyPrompt = (TextView) findViewById(R.id.crazyPrompt);
        buttonSexAll = (Button) findViewById(R.id.buttonSexAll);
        buttonSexMan = (Button) findViewById(R.id.buttonSexMan);
        buttonSexGirl = (Button) findViewById(R.id.buttonSexGirl);
        buttonSexAll.setOnClickListener(this);
        buttonSexMan.setOnClickListener(this);
        buttonSexGirl.setOnClickListener(this);

        // Starts with the first option, which getSexString reports as an empty string, selected.
        setGravityTop();
        setSexOption(0);
    }

    /**
     * Maxima are reset on each show, with 8888 and 888 used when no SystemBoot is loaded; each
     * prompt shows the maximum of its bar.
     */
    @Override
    public void show() {
        super.show();

        SystemBoot systemBoot = App.getInstance().getSystemBoot();
        int maxscore = (systemBoot != null) ? systemBoot.maxscore : 8888;
        int maxdiscount = (systemBoot != null) ? systemBoot.maxdiscount : 888;

        scoreSeekBar.setMax(maxscore);
        crazySeekBar.setMax(maxdiscount);

        scorePrompt.setText(maxscore + "蜂蜜");
        crazyPrompt.setText(maxdiscount + "蜂蜜");
    }

    public void saveOldValues() {
        scoreMinum = getScoreMin();
        crazyMinum = getDiscountMin();
        sexSelected = getSexString();
    }

    /**
     * Compares the progress of both bars and the sex string with the last snapshot; before any
     * snapshot sexSelected is null, so the sex comparison makes this return true.
     */
    public boolean hasChanged() {
        return getScoreMin() != scoreMinum || getDiscountMin() != crazyMinum || !getSexString().equals(sexSelected);
    }

    /**
     * The Min getters return a bar's progress and the Max getters return the maximum set in show.
     */
    public int getScoreMin() {
        return scoreSeekBar.getProgress();
    }

    public int getScoreMax() {
        return scoreSeekBar.getMax();
    }

    public int getDiscountMin() {
        return crazySeekBar.getProgress();
    }

    public int getDiscountMax() {
        return crazySeekBar.getMax();
    }

    public String getSexString() {
        if (buttonSexMan.isSelected()) {
            return "男";
        } else if (buttonSexGirl.isSelected()) {
            return "女";
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSexAll: {
                setSexOption(0);
                break;
            }
            case R.id.buttonSexMan: {
                setSexOption(1);
                break;
            }
            case R.id.buttonSexGirl: {
                setSexOption(2);
                break;
            }
        }
    }

    /**
     * Marks only the button for index 0, 1 or 2 as selected and clears the others; getSexString
     * reads this state back.
     */
    private void setSexOption(int index) {
        buttonSexAll.setSelected(index == 0);
        buttonSexMan.setSelected(index == 1);
        buttonSexGirl.setSelected(index == 2);
    }
}
