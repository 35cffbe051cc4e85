/*
 * A vertical, horizontally centred view that holds one launcher cell's icon and label.
 */
package app.hotspot.launcher;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import jp.melremex.launcher.R;

/**
 * One launcher cell: the icon (R.id.imageView) above the label (R.id.textView).
 */
public class CellView extends LinearLayout {
    public CellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Inflating with this as root adds the layout's views as children of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.cell_view, this);
    }
}
