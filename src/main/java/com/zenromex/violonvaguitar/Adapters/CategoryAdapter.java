/*
 * Feeds a list of Category items into list_row_category cells for a RecyclerView laid out by a
 * StaggeredGridLayoutManager. getItemViewType splits positions into two types. onCreateViewHolder
 * fixes each new cell's width just before its first draw, and onBindViewHolder loads the thumbnail
 * and title and sets side margins on small cells. Clicks go through the holder to the listener
 * given by setOnItemClickListener, which is looked up with the holder's current adapter position.
 */
package com.zenromex.violonvaguitar.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private static final int TYPE_BIG=0;
    private static final int TYPE_SMALL=1;
    public static final String TAG=CategoryViewHolder.class.getSimpleName();

    /**
     * Held by reference; positions from binding and clicks all index this same list.
     */
    private ArrayList<Category> mCategories;
   private Context mContext;
   private LayoutInflater mInflater;
   /**
    * Stays null until setOnItemClickListener is called, and clicks are dropped while it is null.
    */
   private OnItemClickListener listener;
   /**
    * mode holds the type last given by getItemViewType, which follows the adapter position alone.
    */
   private int mode=0;



    public CategoryAdapter(Context context, ArrayList<Category> categories){
        mCategories=categories;
        mContext=context;
        mInflater = LayoutInflater.from(context);



    }


    @Override
    public CategoryViewHolder onCreateViewHolder( ViewGroup parent,final int viewType) {

        final View view = mInflater.inflate(R.layout.list_row_category, parent, false);
        // Runs before the first draw; if the params are not the staggered grid's kind, the width
        // is left as inflated.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
                    // getDimension gives pixels as a float and the cast truncates, so 120.6
                    // becomes 120.
                    int width=(int)mContext.getResources().getDimension(R.dimen.category_width);
                    // Both types get the same width and no full span; any other viewType skips the
                    // switch.
                    switch (viewType){
                        case TYPE_BIG:{
                            sglp.setFullSpan(false);
                            sglp.width=width;
                            break;
                        }
                        case TYPE_SMALL:{
                            sglp.setFullSpan(false);
                            sglp.width=width;
                            break;
                        }
                    }
                    view.setLayoutParams(sglp);
                    // The casts assume the parent is a RecyclerView whose manager is a
                    // StaggeredGridLayoutManager; another manager would throw ClassCastException.
                    StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) ((RecyclerView)parent).getLayoutManager();
                    // The width has just changed, so span placement is recomputed
                    // from scratch.
                    lm.invalidateSpanAssignments();
                }
                // Removing itself keeps this to one run per view, and returning true lets the draw
                // go ahead.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder( CategoryViewHolder holder, int position) {

        Category category = mCategories.get(position);
        setupValues(category, holder);
        // A recycled small cell takes the margin side of the position it now shows.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Margins alternate by pairs of positions: position/2%2 is 0 for positions 0 and 4, giving
        // only a right margin, and 1 for positions 3 and 7, giving only a left margin. Holders are
        // pooled by view type, so these margins stay on small cells.
        if (getItemViewType(position) == TYPE_SMALL && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            int margin = (int) mContext.getResources().getDimension(R.dimen.category_margin);
            ((StaggeredGridLayoutManager.LayoutParams) lp).leftMargin = position / 2 % 2 == 0 ? 0 : margin;
            ((StaggeredGridLayoutManager.LayoutParams) lp).rightMargin = position / 2 % 2 == 0 ? margin : 0;
        }


    }
    /**
     * Position 0 is TYPE_SMALL (1). After it the types go in pairs, big then small, so positions 0
     * to 5 give 1,0,0,1,1,0 whatever the order of the calls.
     */
    @Override
    public int getItemViewType(int position) {

            // Example: position 6 gives (6-1)/2 = 2, and 2%2 = 0, so it is TYPE_BIG.
            if(position==0)
                mode=TYPE_SMALL;
            else
                mode=(position-1)/2%2;

           return mode;


    }

    @Override
    public int getItemCount() {
        return mCategories.size();

    }


    /**
     * Non-static so its click handler can read the adapter's current listener and list.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView mIcon_category;
        private TextView mTitle_category;


        public CategoryViewHolder( final View itemView) {
            super(itemView);


            mIcon_category = itemView.findViewById(R.id.mIcon_category);
            mTitle_category = itemView.findViewById(R.id.mTitle_category);



            itemView.setOnClickListener(v -> {
                // The position is read at click time; NO_POSITION, given for a row with no current
                // position, drops the click.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(mCategories.get(position));
                }
            });



        }
    }

    /**
     * The category whose name equals the my_downloded string keeps a drawable resource id as
     * decimal text, and parseInt throws NumberFormatException on any other text. Every other
     * thumbnail is a path appended to the remote host. The name must not be null, since equals is
     * called on it.
     */
    private void setupValues(Category category, CategoryViewHolder holder) {

        if(category.getName().equals(mContext.getString(R.string.my_downloded))){
            int id=Integer.parseInt(category.getThumbnail());
            Picasso.get().load(id).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(holder.mIcon_category);

        }
        else{
            Picasso.get().load("http://media.example/"+category.getThumbnail()).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(holder.mIcon_category);

        }
        holder.mTitle_category.setText(category.getName());




    }


    /**
     * Replaces any earlier listener; existing rows use the new one because it is read on each
     * click.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Category category);


    }
}
