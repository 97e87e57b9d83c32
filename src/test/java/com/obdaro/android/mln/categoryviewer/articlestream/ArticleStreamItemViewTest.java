/*
 * Checks how ArticleStreamItemView lays out and fills a stream item under Robolectric. Each case
 * inflates the item layout, binds a hand-built StreamItem through setItem, then measures at a
 * fixed 1000-pixel width and lays out, so view edges can be compared with the dimension resources.
 * The layout case walks the vertical chain of title, image, summary and divider, plus two
 * border-message variants. The text case checks how long summaries are shortened and respaced.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import static com.obdaro.android.mln.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleStreamItemViewTest {
    private static final String IMAGE = "http://localhost:8642/images/red.png";

    @Test
    public void stacksTheElementsWithTheTableGaps() {
        // Binding an image URL goes through the shared ImageLoader, so the test blocks for up to
        // 10000 ms until it reports being initialised.
        TestSupport.waitFor(() -> ImageLoader.getInstance().isInited(), 10000);
        ArticleStreamItemView view = inflate();
        view.setItem(item("a", "Title", null, IMAGE, "Summary"));
        measureAndLayout(view);

        Resources res = app().getResources();
        View title = view.findViewById(R.id.headerImageTitle);
        ImageView image = view.findViewById(R.id.headerImage);
        View summary = view.findViewById(R.id.articleSummary);
        View divider = view.findViewById(R.id.streamDivider);
        assertEquals(px(res, R.dimen.stream_padding_top), title.getTop());
        assertEquals(title.getBottom() + px(res, R.dimen.stream_margin_title_image), image.getTop());
        // The view is measured exactly 1000 pixels wide, so the image height is that width times
        // the ratio fraction, rounded; a fraction of 0.5 would expect 500.
        assertEquals(Math.round(1000 * res.getFraction(R.dimen.stream_image_width_to_height_ratio, 1, 1)),
                image.getHeight());
        // Only the drawable type is checked, not which image ended up in it.
        assertTrue(image.getDrawable() instanceof ColorDrawable);
        assertEquals(image.getBottom() + px(res, R.dimen.stream_margin_image_description), summary.getTop());
        assertEquals(summary.getBottom() + px(res, R.dimen.stream_margin_description_divider), divider.getTop());
        // The divider's bottom edge must be the view's full measured height, so nothing, not even
        // padding, follows it.
        assertEquals(divider.getBottom(), view.getMeasuredHeight());

        // a border message with no image is followed by the summary or the divider
        ArticleStreamItemView borderThenSummary = inflate();
        // There is no image here, so the summary gap is measured from the border message instead.
        borderThenSummary.setItem(item("b", "Title", "Sponsored", null, "Summary"));
        measureAndLayout(borderThenSummary);
        assertEquals(borderThenSummary.findViewById(R.id.borderText).getBottom() + px(res, R.dimen.stream_margin_border_description),
                borderThenSummary.findViewById(R.id.articleSummary).getTop());
        ArticleStreamItemView borderThenDivider = inflate();
        // With no title, image or summary, the border message sits straight above the divider,
        // using its own gap.
        borderThenDivider.setItem(item("c", null, "Sponsored", null, null));
        measureAndLayout(borderThenDivider);
        assertEquals(borderThenDivider.findViewById(R.id.borderText).getBottom() + px(res, R.dimen.stream_margin_border_divider),
                borderThenDivider.findViewById(R.id.streamDivider).getTop());
    }

    @Test
    public void summaryIsCutTo800CharactersThenWhitespaceRunsCollapse() {
        ArticleStreamItemView view = inflate();
        // The input is 21 characters of text with two whitespace runs ("  " and "\n\n ") followed
        // by 900 x's, 921 characters in all.
        view.setItem(item("a", "Title", null, null, "One  two\n\n three four" + Strings.repeat("x", 900)));

        String summary = ((TextView) view.findViewById(R.id.articleSummary)).getText().toString();
        assertTrue(summary.startsWith("One two three fourxx"));
        // Cutting first gives 800 characters, and collapsing the two runs then removes 1 and 2
        // characters, leaving 797. Collapsing first would give 918 characters and then a cut to
        // exactly 800, so this length shows the order.
        assertEquals(800 - 3, summary.length());
    }

    /**
     * No parent is passed, so the root gets no layout params from a container; measureAndLayout
     * sizes it directly.
     */
    private static ArticleStreamItemView inflate() {
        return (ArticleStreamItemView) LayoutInflater.from(app()).inflate(R.layout.categoryviewer_article_stream_item, null);
    }

    private static void measureAndLayout(View view) {
        // The width is exact and the height unspecified, so the view picks its own height, which
        // the divider check then compares against.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static int px(Resources res, int dimen) {
        // getDimension returns a float and the cast drops any fraction, so 12.7 becomes 12.
        return (int) res.getDimension(dimen);
    }

    /**
     * Builds a StreamItem from plain strings. Each null becomes an absent Optional, which is how
     * the cases leave out a title, border, image or summary. Clicks do nothing.
     */
    private static StreamItem item(String id, String title, String border, String image, String description) {
        return new StreamItem() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Optional<String> getTitle() {
                return Optional.fromNullable(title);
            }

            @Override
            public Optional<String> getBorderMessage() {
                return Optional.fromNullable(border);
            }

            @Override
            public Optional<String> getImageUrl() {
                return Optional.fromNullable(image);
            }

            @Override
            public Optional<String> getDescription() {
                return Optional.fromNullable(description);
            }

            @Override
            public void onClicked(View view, String catId, String subcatId, int position) {
            }
        };
    }
}
