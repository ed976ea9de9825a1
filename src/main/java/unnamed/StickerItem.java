package unnamed;

import daily.tools.moviemaker.weddingvideomaker.video.sticker.SingleFingerView;

/**
 * A sticker placed on the maker screen; index is its place in VideoMakerActivity.stickerViews.
 */
public class StickerItem {
    public SingleFingerView view;
    public int index;

    public StickerItem(SingleFingerView view, int index) {
        this.view = view;
        this.index = index;
    }
}
