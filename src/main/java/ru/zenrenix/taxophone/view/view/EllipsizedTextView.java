/*
 * TextView that adds its own "..." ending. It keeps the full text and, before drawing, builds a
 * StaticLayout with the view's paint, padded width and line spacing to find what fits in the max
 * line count. Text changes and setMaxLines mark that work as needed, and onDraw performs it, so
 * the cut uses the real measured width. The shortened text is written back through setText with a
 * guard flag, so onTextChanged does not take it for new content.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizedTextView extends AppCompatTextView
{
	private String originalText;

	private boolean needsEllipsize;
	private boolean updatingText;
	private boolean ellipsized;
	private final List<Object> listeners = new ArrayList<>();

	/**
	 * Until setMaxLines is called there is no line limit (-1), so text is left whole. These fields
	 * have no initializers because the super constructor may call setMaxLines before they would run.
	 */
	private int maxLinesValue;
	private boolean maxLinesSet;
	/**
	 * Mirrored from setLineSpacing, because createLayout must measure with the same spacing the
	 * view uses.
	 */
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;

	public EllipsizedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EllipsizedTextView(Context context)
	{
		super(context);
	}

	private Layout createLayout(final String visibleText)
	{
		int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		return new StaticLayout(
				visibleText,
				getPaint(),
				targetWidth,
				Layout.Alignment.ALIGN_NORMAL,
				lineSpacingMultiplier,
				lineSpacingExtra,
				false);
	}

	private void ellipsizeText()
	{
		int maxLines = getMaxLines();
		boolean wasElepsized = false;
		String visibleText = originalText;
		if (maxLines != -1)
		{
			Layout layout = createLayout(originalText);
			if (layout.getLineCount() > maxLines)
			{
				// The text is cut at the end of the last allowed line, then "..." is appended and
				// the result re-measured. While it still overflows, the last word up to the last
				// space is dropped and the check repeats; with no space left, the ellipsis is kept
				// anyway. For example, with 2 lines and a cut of "a b c" where "a b c..." wraps to
				// 3 lines, the next try is "a b...".
				int lastLineIdx = maxLines - 1;
				int lastLineEnd = layout.getLineEnd(lastLineIdx);
				visibleText = originalText.substring(0, lastLineEnd).trim();
				do
				{
					String textWithEllipsis = visibleText + "...";
					layout = createLayout(textWithEllipsis);
					if (layout.getLineCount() <= maxLines)
					{
						visibleText = textWithEllipsis;
						wasElepsized = true;
						break;
					}
					int idx = visibleText.lastIndexOf(' ');
					if (idx == -1)
					{
						visibleText = textWithEllipsis;
						wasElepsized = true;
						break;
					}
					visibleText = visibleText.substring(0, idx);
				} while (true);
			}
		}

		// setText is skipped when the result already matches the shown text.
		if (!visibleText.equals(getText().toString()))
		{
			updatingText = true;
			try
			{
				setText(visibleText);
			} finally
			{
				updatingText = false;
			}
		}
		// Cleared here, so later draws reuse the result until the text or max lines change.
		needsEllipsize = false;
		if (wasElepsized != ellipsized)
		{
			ellipsized = wasElepsized;
			for (Object listener : listeners)
			{
				// no listener is ever registered, so this is never reached
				throw new NullPointerException();
			}
		}
	}

	@Override
	public int getMaxLines()
	{
		// Returns -1 until setMaxLines is called, and ellipsizeText treats -1 as no limit.
		return maxLinesSet ? maxLinesValue : -1;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (needsEllipsize)
		{
			// Platform ellipsizing is turned off through super, because this class's own
			// setEllipsize ignores every call.
			super.setEllipsize(null);
			ellipsizeText();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onTextChanged(CharSequence text,
			int start,
			int before,
			int after)
	{
		super.onTextChanged(text, start, before, after);
		// Only changes from outside update originalText; the setText call made by ellipsizeText
		// runs with updatingText set to true.
		if (!updatingText)
		{
			originalText = text.toString();
			needsEllipsize = true;
		}
	}

	/**
	 * Any call is a no-op, so platform truncation never combines with the trimming done here.
	 */
	@Override
	public void setEllipsize(TextUtils.TruncateAt ellipsize) { }

	@Override
	public void setLineSpacing(float add, float mult)
	{
		lineSpacingExtra = add;
		lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		super.setMaxLines(maxLines);
		maxLinesValue = maxLines;
		maxLinesSet = true;
		needsEllipsize = true;
	}

}
