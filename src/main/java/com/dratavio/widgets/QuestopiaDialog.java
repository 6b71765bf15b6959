/*
 * Builds and shows the game's modal dialogs: an award notice, a general message box with zero, one
 * or two buttons, and a prompt shown when bricks run out. Each show method inflates a fresh layout
 * into a new Dialog and styles its texts through setViewTypface. Buttons are wired so that a press
 * plays sound 4, dismisses the dialog, and then calls clickButton1 or clickButton2 on the listener
 * given to the constructor. Every dialog also reports its dismissal through dialogDissmiss,
 * whatever closed it. The regular font is loaded once per instance; the bold one is loaded on
 * demand and kept in a field.
 */
package com.dratavio.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.Util;

import java.util.ArrayList;

public class QuestopiaDialog {

    private Context context;
    private Typeface typeface;
    /**
     * Bold font, null until showMessageDialog first needs bold text; after that it stays cached
     * for later calls on the same instance.
     */
    private Typeface typefaceBold;

    /**
     * Receives every button and dismiss callback from all three dialogs and is called without a
     * null check, so it must be non-null before any dialog is shown.
     */
    private OnDialogInterface onDialogInterface;

    public QuestopiaDialog(Context context, OnDialogInterface onDialogInterface) {
        this.context = context;
        this.onDialogInterface = onDialogInterface;
        // Loaded once here and shared by every dialog this instance shows.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Constantia.ttf");
    }

    /**
     * Congratulations dialog with a single middle button. A positive coin count takes priority: a
     * getCoin() of 3 shows the brick image and the bricks message with "3", and any decorations
     * are ignored. Otherwise the first decoration's bitmap is shown, if there is one, with the
     * decoration message.
     */
    public void showAwardDialog(Award award) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.show_message_dialog, null);
        dialog.setContentView(view);

        TextView tvItemName = (TextView) view.findViewById(R.id.tvTitle);
        tvItemName.setVisibility(View.VISIBLE);
        setViewTypface(tvItemName, context.getString(R.string.congrats), typeface);

        Button btnMid = (Button) view.findViewById(R.id.btnMid);
        view.findViewById(R.id.reItem).setVisibility(View.VISIBLE);

        ImageView ivItem = (ImageView) view.findViewById(R.id.ivItem);
        if (award.getCoin() > 0) {
            ivItem.setImageResource(R.drawable.golden_brick0);
            setViewTypface(view.findViewById(R.id.tvMessage), context.getString(R.string.get_num_of_bricks, String.valueOf(award.getCoin())), typeface);
            setViewTypface(btnMid, context.getString(R.string.glorious), typeface);
        }

        else {
            ArrayList<Decoration> decorations = award.getDecorations();
            // With a null or empty list the image view keeps whatever the layout gives it, but the
            // decoration message and button text are still set.
            if(decorations != null && decorations.isEmpty() == false){
                Bitmap itemBmp = Util.getItemBitmapByItemName(context, decorations.get(0).getName());
                ivItem.setImageBitmap(itemBmp);
            }
            setViewTypface(view.findViewById(R.id.tvMessage), context.getString(R.string.decoration_as_prize), typeface);
            setViewTypface(btnMid, context.getString(R.string.nice), typeface);
        }

        view.findViewById(R.id.btnLeft).setVisibility(View.GONE);
        btnMid.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRight).setVisibility(View.GONE);
        // INVISIBLE hides the close button but keeps its space in the layout, leaving the middle
        // button as the only control shown.
        view.findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);

        btnMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameSoundPlay.playSound(context, 4);
                dialog.dismiss();
                // One press gives the listener clickButton1 here and also dialogDissmiss from the
                // dismiss listener below.
                onDialogInterface.clickButton1();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogInterface.dialogDissmiss();
            }
        });

        dialog.show();
    }

    /**
     * General message box in which every part is optional. A null title or message leaves that
     * view as the layout has it, and an itemRid of 0 means no picture. Both button strings give
     * left and right buttons, only buttonStr1 gives the middle button, and a null buttonStr1 sets
     * up no buttons or listeners at all.
     */
    public void showMessageDialog(boolean isShowColseButton, String title, boolean titleNeedBold, String message, boolean bodyNeedBold, int itemRid, String buttonStr1, String buttonStr2) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.show_message_dialog, null);
        dialog.setContentView(view);

        if (title != null) {
            TextView tvItemName = (TextView) view.findViewById(R.id.tvTitle);
            tvItemName.setVisibility(View.VISIBLE);
            if (titleNeedBold) {
                // Recreated on every bold title and stored in the shared field, so a bold body in
                // the same call reuses it instead of loading it again.
                typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/Constantia_Bold.ttf");
                setViewTypface(tvItemName, title, typefaceBold);
            } else {
                setViewTypface(tvItemName, title, typeface);
            }
        }

        if (message != null) {
            TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);

            if (bodyNeedBold) {
                if (typefaceBold == null) {
                    typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/Constantia_Bold.ttf");
                }
                setViewTypface(tvMessage, message, typefaceBold);
            } else {
                setViewTypface(tvMessage, message, typeface);
            }
        }

        // When shown, the close button dismisses without any click callback; the listener then
        // gets only dialogDissmiss.
        if (isShowColseButton) {
            view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameSoundPlay.playSound(context, 4);
                    dialog.dismiss();
                }
            });
        } else {
            view.findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
        }

        if (itemRid != 0) {
            view.findViewById(R.id.reItem).setVisibility(View.VISIBLE);
            ImageView iView = (ImageView) view.findViewById(R.id.ivItem);
            iView.setImageResource(itemRid);
        }

        final Button btnMid = (Button) view.findViewById(R.id.btnMid);
        final Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
        final Button btnRight = (Button) view.findViewById(R.id.btnRight);

        if (buttonStr1 != null && buttonStr2 != null) {
            btnLeft.setVisibility(View.VISIBLE);
            // The middle button is hidden but still occupies its place between the left and right
            // buttons.
            btnMid.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.VISIBLE);

            setViewTypface(btnLeft, buttonStr1, typeface);
            setViewTypface(btnRight, buttonStr2, typeface);

            btnLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GameSoundPlay.playSound(context, 4);
                    dialog.dismiss();
                    onDialogInterface.clickButton1();
                }
            });

            btnRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GameSoundPlay.playSound(context, 4);
                    dialog.dismiss();
                    onDialogInterface.clickButton2();
                }
            });
        }

        // Cannot overlap with the branch above, because this one requires buttonStr2 to be null.
        if (buttonStr1 != null && buttonStr2 == null) {
            btnLeft.setVisibility(View.GONE);
            btnMid.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.GONE);
            setViewTypface(btnMid, buttonStr1, typeface);

            btnMid.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    GameSoundPlay.playSound(context, 4);
                    dialog.dismiss();
                    onDialogInterface.clickButton1();
                }
            });
        }

        // Fires however the dialog closes, including the close button and button presses, so
        // dialogDissmiss is the one callback callers always get.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogInterface.dialogDissmiss();
            }
        });
        dialog.show();
    }

    /**
     * Two-button prompt on its own layout. Unlike showMessageDialog, the close button is always
     * active, and both buttons are always styled and wired: left to clickButton1, right to
     * clickButton2.
     */
    public void showNoBricksDialog(String title, String buttonStr1, String buttonStr2) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.no_bricks_dialog, null);
        dialog.setContentView(view);

        if (title != null) {
            TextView tvItemName = (TextView) view.findViewById(R.id.tvTitle);
            tvItemName.setVisibility(View.VISIBLE);
            setViewTypface(tvItemName, title, typeface);
        }

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameSoundPlay.playSound(context, 4);
                dialog.dismiss();
            }
        });

        final Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
        final Button btnRight = (Button) view.findViewById(R.id.btnRight);
        setViewTypface(btnLeft, buttonStr1, typeface);
        setViewTypface(btnRight, buttonStr2, typeface);

        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GameSoundPlay.playSound(context, 4);
                dialog.dismiss();
                onDialogInterface.clickButton1();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GameSoundPlay.playSound(context, 4);
                dialog.dismiss();
                onDialogInterface.clickButton2();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogInterface.dialogDissmiss();
            }
        });
        dialog.show();
    }

    /**
     * Only TextView instances get the font, the brown color and the text; Buttons qualify because
     * Button extends TextView. Any other view is left untouched. The color is set on every call,
     * so each styled text is brown whatever the layout says.
     */
    private void setViewTypface(View v, String str, Typeface typeface) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTypeface(typeface);
            tv.setTextColor(context.getResources().getColor(R.color.brown));
            tv.setText(str);
        }
    }

    /**
     * clickButton1 serves the left or middle button, clickButton2 the right button, and
     * dialogDissmiss follows every dismissal.
     */
    public interface OnDialogInterface {
        public void clickButton1();

        public void clickButton2();

        public void dialogDissmiss();
    }

}
