/*
 * Renders one stream entry as a vertical stack of title, border text, header image, summary and a
 * divider, placing each child itself instead of using a stock layout. setItem fills the children
 * only when the item id changes, and it sets any part the item lacks to GONE. onMeasure then walks
 * the children that are not GONE in a fixed order. It adds the gap that PADDING_TABLE gives for
 * each consecutive pair and records each child's position through setXY on its LayoutParams. The
 * child fields are set in findChildViews, which must have run before setItem or onMeasure touch
 * them.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

/**
 * This class is used to display a single item in an ArticleStream. The layout
 * of these items is slightly different from native android layouts. We are
 * using a custom-subclassed ViewGroup that uses newly defined LayoutParams to
 * control pixel spacing between items.
 */
public class ArticleStreamItemView extends ArticleStreamBaseView {

    // This represents all speciation of sub-elements within the view
    private static final int ELEMENT_INVALID = -1;
    /**
     * These constants index both the rows and columns of PADDING_TABLE, and their order matches
     * the top-to-bottom stacking order in onMeasure; ELEMENT_INVALID means no child has been
     * placed yet.
     */
    private static final int ELEMENT_TITLE = 0;
    private static final int ELEMENT_BORDER = 1;
    private static final int ELEMENT_IMAGE = 2;
    private static final int ELEMENT_SUMMARY = 3;
    private static final int ELEMENT_DIVIDER = 4;
    /**
     * Zero marks a pair with no gap defined, since Android resource ids are never 0; the table has
     * no divider row because nothing is stacked after the divider, e.g. title then image reads
     * PADDING_TABLE[0][2], the title-image margin.
     */
    private static final int INVALID_PAD = 0;

    // Rows: element placed before; columns: element placed after
    private static final int[][] PADDING_TABLE = {
            // TITLE, BORDER,                 IMAGE,                        SUMMARY, DIVIDER
            {INVALID_PAD, R.dimen.stream_margin_title_border, R.dimen.stream_margin_title_image, R.dimen.stream_margin_title_description, R.dimen.stream_margin_title_divider},
            {INVALID_PAD, INVALID_PAD, R.dimen.stream_margin_border_image, R.dimen.stream_margin_border_description, R.dimen.stream_margin_border_divider},
            {INVALID_PAD, INVALID_PAD, INVALID_PAD, R.dimen.stream_margin_image_description, R.dimen.stream_margin_image_divider},
            {INVALID_PAD, INVALID_PAD, INVALID_PAD, INVALID_PAD, R.dimen.stream_margin_description_divider}
    };

    /**
     * Child views looked up once in findChildViews and reused for every bound item.
     */
    private TextView mBorderText;

    private ImageView headerImage;

    private TextView headerImageTitle;

    private TextView articleSummary;

    private View mDivider;

    /**
     * Id of the item last bound, compared in setItem to skip rebinding the same item; null until
     * the first bind.
     */
    private String itemId;

    public ArticleStreamItemView(Context context) {
        super(context);
    }

    public ArticleStreamItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleStreamItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the pixel gap between two stacked elements, or 0 when nothing is placed before.
     * Throws IllegalStateException for a pair the table marks INVALID_PAD, such as image followed
     * by border, so a new element order needs a table entry first.
     */
    private int getPadding(int fromElement, int toElement) {
        // Stays 0 when nothing was placed before, so the first visible child sits directly at the
        // top padding.
        int padding = 0;
        if (fromElement != ELEMENT_INVALID) { // from valid to to
            int padId = PADDING_TABLE[fromElement][toElement];
            Preconditions.checkState(padId != INVALID_PAD,
                    String.format("There is no supported padding from %d to %d", fromElement, toElement));
            // getDimension yields pixels as a float, and the cast truncates the fraction.
            padding = (int) getResources().getDimension(padId);
        }
        return padding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final Resources resources = getResources();

        final int padTop = (int) resources.getDimension(R.dimen.stream_padding_top);

        final int parentSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Take into account the parent's padding settings and our own.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentSpecHeight - padTop, MeasureSpec.UNSPECIFIED);
        // Children get the parent width minus this view's horizontal padding, keeping the parent's
        // measure mode.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentSpecWidth - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));

        int placedVerticalHeight = padTop;
        final int placeX = getPaddingLeft();

        // Tracks the last child actually placed so each gap uses the real neighbour when some
        // children are GONE; e.g. with title and border gone the image is first and gets padding
        // 0.
        int lastVisibleElement = ELEMENT_INVALID;
        if (headerImageTitle.getVisibility() != View.GONE) {
            measureChild(headerImageTitle, widthMeasureSpec, heightMeasureSpec);
            LayoutParams titleTextParams = (LayoutParams) headerImageTitle.getLayoutParams();

            titleTextParams.setXY(placeX, placedVerticalHeight);

            placedVerticalHeight += headerImageTitle.getMeasuredHeight();
            lastVisibleElement = ELEMENT_TITLE;
        }

        if (mBorderText.getVisibility() != View.GONE) {
            int padding = getPadding(lastVisibleElement, ELEMENT_BORDER);
            placedVerticalHeight += padding;

            measureChild(mBorderText, widthMeasureSpec, heightMeasureSpec);
            LayoutParams borderTextParams = (LayoutParams) mBorderText.getLayoutParams();

            borderTextParams.setXY(placeX, placedVerticalHeight);

            placedVerticalHeight += mBorderText.getMeasuredHeight();

            lastVisibleElement = ELEMENT_BORDER;
        }

        if (headerImage.getVisibility() != View.GONE) {
            int padding = getPadding(lastVisibleElement, ELEMENT_IMAGE);
            placedVerticalHeight += padding;

            // Image height is the available width times a fraction resource, e.g. 1000 px wide
            // with a ratio of 0.5 gives 500 px.
            final float widthHeightRatio = resources.getFraction(R.dimen.stream_image_width_to_height_ratio, 1, 1);
            int imageHeight = Math.round((parentSpecWidth - getLeftPaddingOffset() - getRightPaddingOffset()) * widthHeightRatio);

            // Unlike the text children, the image is measured at exactly the full parent spec
            // width and at the computed height.
            measureChild(headerImage, MeasureSpec.makeMeasureSpec(parentSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

            LayoutParams layoutParams = (LayoutParams) headerImage.getLayoutParams();

            layoutParams.setXY(placeX, placedVerticalHeight);

            placedVerticalHeight += headerImage.getMeasuredHeight();
            lastVisibleElement = ELEMENT_IMAGE;
        }

        if (articleSummary.getVisibility() != View.GONE) {
            int padding = getPadding(lastVisibleElement, ELEMENT_SUMMARY);
            placedVerticalHeight += padding;

            measureChild(articleSummary, widthMeasureSpec, heightMeasureSpec);
            LayoutParams layoutParams = (LayoutParams) articleSummary.getLayoutParams();

            layoutParams.setXY(placeX, placedVerticalHeight);

            placedVerticalHeight += articleSummary.getMeasuredHeight();
            lastVisibleElement = ELEMENT_SUMMARY;
        }

        // The divider is placed on every pass; if every other child is GONE, lastVisibleElement is
        // still invalid and the gap is 0.
        int padding = getPadding(lastVisibleElement, ELEMENT_DIVIDER);
        placedVerticalHeight += padding;

        measureChild(mDivider, widthMeasureSpec, heightMeasureSpec);
        LayoutParams layoutParams = (LayoutParams) mDivider.getLayoutParams();

        layoutParams.setXY(placeX, placedVerticalHeight);

        placedVerticalHeight += mDivider.getMeasuredHeight();

        // final dimensions
        setMeasuredDimension(parentSpecWidth, getPaddingBottom() + placedVerticalHeight);
    }

    /**
     * Returns the id set by the last rebinding setItem, or null if none has happened.
     */
    public String getExistingItemId() {
        return itemId;
    }

    /**
     * An absent title hides the view and clears its text so a recycled view shows nothing stale.
     */
    private void setTitle(StreamItem item) {
        Optional<String> oTitle = item.getTitle();
        if (oTitle.isPresent()) {
            headerImageTitle.setVisibility(VISIBLE);
            headerImageTitle.setText(oTitle.get());
        } else {
            headerImageTitle.setVisibility(GONE);
            headerImageTitle.setText("");
        }
    }


    /**
     * Besides the image, this also sets the summary's line limit, which differs with and without
     * an image.
     */
    private void setImage(StreamItem item) {
        final int summaryMaxLinesId;
        final Optional<String> oUrl = item.getImageUrl();
        if (oUrl.isPresent()) {
            final String url = oUrl.get();
            headerImage.setVisibility(VISIBLE);

            // Stub color shown until the image is loaded
            headerImage.setImageResource(STUB_COLORS[url.length() % 3]);

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // When the memory cache already holds this URI the memory-only options are cloned,
            // otherwise the defaults; either way a fade displayer is added before loading.
            final List<String> memoryKeys = MemoryCacheUtils.findCacheKeysForImageUri(url, imageLoader.getMemoryCache());
            final DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            if (memoryKeys.isEmpty()) {
                optionsBuilder.cloneFrom(DEFAULT_DISPLAY_OPTS);
            } else {
                optionsBuilder.cloneFrom(MEM_ONLY_DISPLAY_OPTS);
            }
            optionsBuilder.displayer(new FadeDisplayer());

            imageLoader.displayImage(url, headerImage, optionsBuilder.build());
            summaryMaxLinesId = R.integer.stream_w_img_summary_max_lines;
        } else {
            headerImage.setVisibility(GONE);
            headerImage.setImageResource(getStubImageId());
            summaryMaxLinesId = R.integer.stream_wo_img_summary_max_lines;
        }

        final Resources resources = getResources();
        articleSummary.setMaxLines(resources.getInteger(summaryMaxLinesId));
    }

    @Override
    protected void findChildViews() {
        // Caches the children and applies the same medium font to all three text views.
        headerImageTitle = (TextView) findViewById(R.id.headerImageTitle);
        mBorderText = (TextView) findViewById(R.id.borderText);
        headerImage = (ImageView) findViewById(R.id.headerImage);
        articleSummary = (TextView) findViewById(R.id.articleSummary);

        mDivider = findViewById(R.id.streamDivider);

        FontUtils.setTypeface(headerImageTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(mBorderText, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(articleSummary, FontUtils.InternalFont.ROBOTO_MEDIUM);
    }

    @Override
    public void setItem(StreamItem item) {
        super.setItem(item);
        Preconditions.checkNotNull(item);

        // something changed lets refresh
        if (!Objects.equal(itemId, item.getId())) {
            setTitle(item);
            setBorderText(item);
            setImage(item);
            setSummary(item);
            // The id is recorded only after all four setters have run.
            itemId = item.getId();
        }
    }

    private void setSummary(StreamItem item) {
        // When the description is absent the view is hidden but its old text is kept.
        if (item.getDescription().isPresent()) {
            final String description = item.getDescription().get();
            articleSummary.setVisibility(VISIBLE);
            // Keeps at most the first 800 characters, then collapses each run of two or more
            // whitespace characters into one space, e.g. "a \n b" becomes "a b".
            final int max = Math.min(description.length(), 800);
            final String cleanedSummary = description.substring(0, max).replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");
            articleSummary.setText(cleanedSummary);
        } else {
            // cleanup old
            articleSummary.setVisibility(GONE);
        }
    }

    /**
     * Shows the border message when present and otherwise hides the view without clearing its
     * text.
     */
    private void setBorderText(StreamItem item) {
        if (item.getBorderMessage().isPresent()) {
            mBorderText.setVisibility(VISIBLE);

            mBorderText.setText(item.getBorderMessage().get());
        } else {
            mBorderText.setVisibility(GONE);
        }

    }
}
