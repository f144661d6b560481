/*
 * Shows the pages of an XPSDocument as a single-column list of thumbnails and keeps a current page
 * index in step with the document's page list. loadThumbnail sets the list's layout and spacing
 * and attaches a new adapter. Its holders bind each Page, store themselves in the page's userInfo,
 * and draw a dimmed copy of the page thumbnail for the selected state. Clicking a row updates
 * _curPage, re-checks the old and new holders, and asks the hosting EditActivity to go to that
 * page. The add, delete and move methods change the page list first, then have EditActivity rename
 * and reset the shifted thumbnails, then notify the adapter; setDocument must be called before any
 * of these or before the list binds.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.csobject.CGSize;
import com.telrelix.csobject.CSBackground;
import com.telrelix.csobject.CSObject;

import java.util.ArrayList;
import java.util.Locale;

public class ThumbnailFragment extends Fragment {
    /**
     * Read by every page query and by the adapter, so a call before setDocument fails.
     */
    private XPSDocument _xpsDocument;
    /**
     * Zero-based index into the document's page list; select() compares each holder's page index
     * against it.
     */
    private int _curPage = 0;
    private RecyclerView _recyclerView;
    /**
     * One light-blue circle, built the first time a holder is created and shared by every holder's
     * page-number badge.
     */
    Bitmap _ThumbnailPageNumbeBg;
    /**
     * Holder last marked selected; a click re-checks it against the new _curPage so its highlight
     * is removed.
     */
    private ThumbnailHolder _lastThumbnailHolder;

    public void setDocument(XPSDocument xpsDocument) {
        _xpsDocument = xpsDocument;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so a recreated fragment draws the badge again and holds no holder from an
        // earlier view.
        _recyclerView = null;
        _ThumbnailPageNumbeBg = null;
        _lastThumbnailHolder = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_thumbnail,container,false);

        _recyclerView = view.findViewById(R.id.thumbnail_RecyclerView);
        _recyclerView.setLayoutManager(new GridLayoutManager(getContext(),1));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public int getCurrentPageIndex(){
        return _curPage;
    }

    public CGSize getPageSize() {
        return _xpsDocument.getPageSize();
    }

    /**
     * Reuses an existing spacing decoration instead of adding another, so repeated calls do not
     * stack extra spacing.
     */
    public void loadThumbnail(){
        int space = DensityUtil.dip2px(getContext(),10);
        GridLayoutManager layoutManager = (GridLayoutManager)_recyclerView.getLayoutManager();
        layoutManager.setSpanCount(1);
        RecyclerItemDecoration itemDecoration = null;
        // If more than one decoration matches, the last one found is the one reused.
        for(int iI = 0; iI < _recyclerView.getItemDecorationCount();iI++){
            if(_recyclerView.getItemDecorationAt(iI) instanceof RecyclerItemDecoration){
                itemDecoration = (RecyclerItemDecoration)_recyclerView.getItemDecorationAt(iI);
            }
        }
        if(itemDecoration == null) {
            itemDecoration = new RecyclerItemDecoration(space, 1, false);
            _recyclerView.addItemDecoration(itemDecoration);
        }else{
            itemDecoration.setColumn(1);
            itemDecoration.setSpace(space);
        }


        // A new adapter makes the list rebind every row from the document's current pages.
        ThumbnailAdapter adapter = new ThumbnailAdapter();
        _recyclerView.setAdapter(adapter);
    }

    /**
     * Fills an anti-aliased 30x30 dp circle that sits behind the page number of the selected row.
     */
    private void createThumbnailSelectedBk(){
        int iWidth = DensityUtil.dip2px(getContext(),30);
        int iHeight = DensityUtil.dip2px(getContext(),30);
        _ThumbnailPageNumbeBg = Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_ThumbnailPageNumbeBg);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0xff,0xaa,0xda,0xfe));
        canvas.drawOval(0,0,iWidth,iHeight,paint);
    }

    private final class ThumbnailHolder extends RecyclerView.ViewHolder {
        private ImageView _thumbnail;
        private TextView _pageTitle;
        private TextView _pageNumber;
        private Page _page;
        private ImageView _pageNumberBg;
        private ConstraintLayout _constraintLayout;
        private Bitmap _thumbnailBitmap = null;
        private Bitmap _thumbnailSelectedBitmap = null;
        private Bitmap _pageNumberBitmap = null;
        /**
         * True when this holder's page index matched _curPage at the last select(); clicks on such
         * a row are ignored.
         */
        private boolean _selected = false;
        public ThumbnailHolder(@NonNull View itemView) {
            super(itemView);
        }
        public ThumbnailHolder(LayoutInflater layoutInflater, final ViewGroup container)
        {
            super(layoutInflater.inflate(R.layout.thumbnail_item,container,false));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_selected) return;
                    _curPage = _xpsDocument.getPageIndex(_page);
                    // _curPage has already moved, so the old holder turns its highlight off;
                    // select() below turns this one on and records it.
                    if(_lastThumbnailHolder != null) _lastThumbnailHolder.select();
                    select();

                    ((EditActivity)getActivity()).onGotoPage(_page);
                }
            });
            _thumbnail = itemView.findViewById(R.id.thumbnail_ImageView);
            _pageNumberBg = itemView.findViewById(R.id.page_number_bk_ImageView);
            _pageNumber = itemView.findViewById(R.id.page_number_TextView);
            _pageTitle = itemView.findViewById(R.id.page_title_TextView);
            _pageTitle.setTextColor(Color.GRAY);
            // Lazy, so the badge bitmap is drawn only once across all holders.
            if(_ThumbnailPageNumbeBg == null) createThumbnailSelectedBk();
            _pageNumberBg.setImageBitmap(_ThumbnailPageNumbeBg);
            _pageNumberBg.setVisibility(View.INVISIBLE);
        }

        public void select(){
            // Recomputed from the document rather than toggled, so calling it repeatedly gives the
            // same result.
            _selected = _xpsDocument.getPageIndex(this._page) == _curPage;
            if(_selected){
                _lastThumbnailHolder = this;
                _thumbnail.setImageBitmap(_thumbnailSelectedBitmap);
                _pageNumberBg.setVisibility(View.VISIBLE);
                this._pageNumber.setTextColor(Color.WHITE);
            }else{
                _thumbnail.setImageBitmap(_thumbnailBitmap);
                _pageNumberBg.setVisibility(View.INVISIBLE);
                this._pageNumber.setTextColor(Color.BLACK);
            }
        }

        public void bind(Page page,int iIndex){
            _page = page;
            _page.userInfo = this;
            // Shown one-based, so index 0 reads "1"; Locale.ENGLISH keeps the digits ASCII.
            _pageNumber.setText(String.format(Locale.ENGLISH,"%d",iIndex+1));
            _pageTitle.setText("");

            // Runs before select() so the highlight uses bitmaps for the newly bound page.
            createThumbnail();
            select();
        }

        /**
         * Renders the page thumbnail at 130 dp wide, with the height taken from the page's aspect
         * ratio. For example, an 800x400 page gives rate 2, so w=390 px yields H=195. Casting H to
         * int drops any fraction.
         */
        public void updateThumbnail(){
            CGSize pageSize = _page.pageSize;
            int w = DensityUtil.dip2px(getActivity(),130);
            float rate = pageSize.width / pageSize.height;
            float H = (float)w / rate;
            _page.createThumbnail(null,w,(int)H);
            createThumbnail();
            // Keeps the last selection state instead of calling select() again.
            if(this._selected){
                _thumbnail.setImageBitmap(_thumbnailSelectedBitmap);
            }else{
                _thumbnail.setImageBitmap(_thumbnailBitmap);
            }
        }

        /**
         * Looks the index up again because the page may have moved since bind.
         */
        public void updateText(){
            int iIndex = _xpsDocument.getPageIndex(_page);
            _pageNumber.setText(String.format(Locale.ENGLISH,"%d",iIndex+1));
            _pageTitle.setText("");
        }

        /**
         * Copies the page's bitmap reference; if the page has none, nothing is drawn and the plain
         * state shows no image.
         */
        private void createThumbnail(){
            _thumbnailBitmap = _page.thumbnailBitmap;
            if(_thumbnailBitmap == null) return;

            int iWidth = _thumbnailBitmap.getWidth();
            int iHeight = _thumbnailBitmap.getHeight();

            _thumbnailSelectedBitmap = Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(_thumbnailSelectedBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.reset();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Drawing at half alpha onto a transparent bitmap gives the faded look of the selected
            // row.
            paint.setAlpha(128);
            canvas.drawBitmap(_thumbnailBitmap,0,0,paint);
        }
    }

    /**
     * Positions and count come straight from the document's page list, so the list must change
     * before any notify call.
     */
    private final  class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

        @NonNull
        @Override
        public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            return new ThumbnailHolder(layoutInflater,viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbnailHolder thumbnailHolder, int i) {
            thumbnailHolder.bind(_xpsDocument.getPages().get(i),i);
        }

        @Override
        public int getItemCount() {
            return _xpsDocument.getPages().size();
        }
    }

    //自定义方法
    public int getCurrentPageCount(){
        return _xpsDocument.getPages().size();
    }
    /**
     * iStart and iEnd are inclusive and count laid-out child views, not adapter positions. With
     * start 0 and end 2, the first three visible rows are updated.
     */
    public void onUpdateThumbnail(int iStart,int iEnd){
        RecyclerView recyclerView = _recyclerView;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        for(int iI = 0; iI < layoutManager.getChildCount();iI++) {
            if(iI < iStart || iI > iEnd) continue;
            View view = layoutManager.getChildAt(iI);
            ThumbnailHolder holder = (ThumbnailHolder) recyclerView.getChildViewHolder(view);
            holder.updateThumbnail();
        }
    }
    /**
     * Inserts a blank page after the current one and makes it current. For example, with 3 pages
     * and current page 1, _curPage becomes 2 and the new page goes in at 2. The old page 2 becomes
     * 3, so renamePageThumbnail(3,1) is called and the loop resets index 3.
     */
    public void onAddPage(int iToken){
        _curPage ++;
        Page page = new Page(getActivity());
        page.userToken = iToken;
        page.background = new CSBackground();
        // The background is a solid white colour fill.
        page.background.fill.fillType = CSObject.FILLTYPE.COLORFILL.ordinal();
        page.background.fill.fillColor = 0xffffffff;
        CGSize pageSize = _xpsDocument.getPageSize();
        // A new CGSize, so the page does not share the document's size instance.
        page.pageSize = new CGSize(pageSize .width,pageSize.height);

        _xpsDocument.getPages().add(_curPage,page);
        ((EditActivity)getActivity()).createBlankPageThumbnail(page,_curPage);
        ((EditActivity)getActivity()).renamePageThumbnail(_curPage+1,_xpsDocument.getPages().size()-(_curPage+1));

        // Every page after the insert gains one index, so its thumbnail is reset with the new
        // index.
        for(int iI = (_curPage + 1); iI < _xpsDocument.getPages().size();iI++){
            page = _xpsDocument.getPages().get(iI);
            ((EditActivity) getActivity()).resetPageThumbnail(page,iI);
        }

        RecyclerView recyclerView = _recyclerView;
        ThumbnailAdapter adapter = (ThumbnailAdapter)recyclerView.getAdapter();
        adapter.notifyItemInserted(_curPage);
        int iCount = getCurrentPageCount();
        // Starts one row before the new page so that row and all following rows rebind. With 4
        // pages and _curPage 2, this covers rows 1 to 3.
        adapter.notifyItemRangeChanged(_curPage-1,iCount-(_curPage-1));//更新TextView
        ((EditActivity)getActivity()).onGotoPage(getCurrentPage());
    }
    /**
     * Removes the current page; if it was the last, the selection moves to the new last page. For
     * 3 pages and current 2, the result is _curPage 1, rename(1,1), removed(2) and changed(1,1).
     */
    public void onDeletePage(){
        _xpsDocument.getPages().remove(_curPage);
        RecyclerView recyclerView = _recyclerView;
        ThumbnailAdapter adapter = (ThumbnailAdapter)recyclerView.getAdapter();
        // Keeps the removed position for notifyItemRemoved, since _curPage may drop below it.
        int iPos = _curPage;
        if(_curPage >= _xpsDocument.getPages().size()) _curPage--;

        ((EditActivity)getActivity()).renamePageThumbnail(_curPage,_xpsDocument.getPages().size() - _curPage);
        for(int iI = _curPage;iI < _xpsDocument.getPages().size();iI++){
            Page page = _xpsDocument.getPages().get(iI);
            ((EditActivity)getActivity()).resetPageThumbnail(page,iI);
        }

        adapter.notifyItemRemoved(iPos);
        int iCount = _xpsDocument.getPages().size();
        adapter.notifyItemRangeChanged(_curPage,iCount - _curPage);//更新TextView
        ((EditActivity)getActivity()).onGotoPage(getCurrentPage());
    }
    /**
     * Swaps the current page with the one before it and needs _curPage of at least 1. From current
     * 2, the page moves to 1, rows 1 and 2 are reset and rebound, and _curPage becomes 1 so the
     * selection follows the page.
     */
    public void onPageUp(){
        Page page = getCurrentPage();
        _xpsDocument.getPages().remove(_curPage);
        _xpsDocument.getPages().add(_curPage-1,page);

        ((EditActivity)getActivity()).renamePageThumbnail(_curPage-1,2);
        for(int iI = _curPage-1;iI <= _curPage;iI++){
            page = _xpsDocument.getPages().get(iI);
            ((EditActivity)getActivity()).resetPageThumbnail(page,iI);
        }
        RecyclerView recyclerView = _recyclerView;
        ThumbnailAdapter adapter = (ThumbnailAdapter)recyclerView.getAdapter();
        adapter.notifyItemMoved(_curPage,_curPage-1);
        adapter.notifyItemRangeChanged(_curPage-1,2);
        // Decremented last because the notify calls above use the old index.
        _curPage--;
    }
    /**
     * Swaps the current page with the next one and needs a page after it; the thumbnail work
     * mirrors onPageUp, and _curPage then follows the moved page.
     */
    public void onPageDown(){
        Page page = getCurrentPage();
        _xpsDocument.getPages().remove(_curPage);
        _xpsDocument.getPages().add(_curPage+1,page);

        ((EditActivity)getActivity()).renamePageThumbnail(_curPage,2);
        for(int iI = _curPage; iI <= _curPage+1;iI++){
            page = _xpsDocument.getPages().get(iI);
            ((EditActivity)getActivity()).resetPageThumbnail(page,iI);
        }
        RecyclerView recyclerView = _recyclerView;
        ThumbnailAdapter adapter = (ThumbnailAdapter)recyclerView.getAdapter();
        adapter.notifyItemMoved(_curPage,_curPage+1);
        adapter.notifyItemRangeChanged(_curPage,2);
        _curPage++;
    }
    /**
     * Returns null when the index is past the end, such as when no pages remain.
     */
    public Page getCurrentPage(){
        if(_curPage < _xpsDocument.getPages().size())
            return _xpsDocument.getPages().get(_curPage);
        else
            return null;
    }
    public int getPageCount(){
        return _xpsDocument.getPages().size();
    }
    public ArrayList<Page> getPages(){
        return _xpsDocument.getPages();
    }
    /**
     * No bounds check is made, so an out-of-range index throws from the list's get.
     */
    public Page getPageAtIndex(int iIndex){
        return _xpsDocument.getPages().get(iIndex);
    }
}
