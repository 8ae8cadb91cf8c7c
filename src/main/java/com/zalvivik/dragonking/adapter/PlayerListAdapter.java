/*
 * Binds a list of Member objects to rows that show a name, a round profile picture, up to four
 * side-preference labels and a tick or plus control. getView recycles rows through a ViewHolder
 * stored in each row's tag, then rebinds every field, because a recycled row still shows the
 * previous member's state. Taps on the tick of an added member go through onTickClicked to the
 * registered TickClickListner. The icon callback only fires when a caller invokes onIconClicked.
 * The remove, set and swapItems methods change the shared list and then notify the attached view.
 * The Parcelable methods write and read only the member list.
 */
package com.zalvivik.dragonking.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zalvivik.dragonking.CircleTransform;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.model.Player;
import com.zalvivik.dragonking.utilities.TypefaceUtil;
import com.zalvivik.dragonking.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PlayerListAdapter extends BaseAdapter implements Parcelable{
	private List<Member> list;
    private Context context;
    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        public Member player;
        public TextView text;
        TextView memTypeLeft, memTypeRight, memTypeTop, memTypeBottom;
        public ImageView icon;
        public ImageView tickplus;
        public ImageView placeholderImg;
        public View line;
        public RelativeLayout rl;
    }
    
    ImageLoader mImageloader;
    TickClickListner clickListner;
    public interface TickClickListner {
        void onTickClicked(int pos);
    }
    
    IconClickListner iconClickListner;
    public interface IconClickListner {
        void onIconClick(Bitmap bitmap, String base64Image, int pos);
    }
    
    public void setIconClickListner(IconClickListner iconClickListner) {
		this.iconClickListner = iconClickListner;
	}

	public void onIconClicked(Bitmap bitmap, String base64Image, int pos) {
        if (iconClickListner != null) {
            iconClickListner.onIconClick(bitmap, base64Image, pos);
        }
    }
    
    
    
    public void setClickListner(TickClickListner clickListner) {
		this.clickListner = clickListner;
	}

	/**
	 * Forwards the tapped position to the listener, if one is set. Without a listener the tap is
	 * ignored.
	 */
	public void onTickClicked(int pos) {
        if (clickListner != null) {
            clickListner.onTickClicked(pos);
        }
    }
    
    
	public boolean isIconOnly;
	
    public PlayerListAdapter(Context context, List<Member> list, Boolean isIconOnly) {
        this.context = context;
        this.list = list;
        this.isIconOnly=isIconOnly;
        mImageloader = AppController.getInstance().getImageLoader();
    }
   
    /**
     * Rebuilds the adapter from a parcel written by writeToParcel, restoring only the list.
     */
    PlayerListAdapter(Parcel in) {
        list=in.readArrayList(PlayerListAdapter.class.getClassLoader());
    }
    
    
    
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }
    
    @Override
    public long getItemId(int pos) {
        // The id is the position itself, so a given member's id changes after a removal or swap.
        return pos;
    }

    /**
     * Removes by object equality rather than by index. The overload with an int removes the item
     * at that position.
     */
    public void remove(Player object) {
        list.remove(object);
        this.notifyDataSetChanged();
    }
    
    public void remove(int pos) {
        list.remove(pos);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // The existing comment on the following lines covers when the tick or plus background is
        // chosen. The tick or plus drawable is first set on a row's background and later also set
        // as its image source.
        Boolean isFirstTeam=false;

        // The tick/plus background is chosen when a row is first inflated, and again when a
        // recycled row is bound to another member.
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.row, null);
            View tickView = view.findViewById(R.id.view);
            
            holder = new ViewHolder();
            
            // setBackground only exists from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable for the same drawable.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            	if(list.get(position).getAdded()) {
                    tickView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tick));
                } else {
                    tickView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.plus_img));
                }
            }
            else{
            	if(list.get(position).getAdded()) {
                    tickView.setBackground(context.getResources().getDrawable(R.drawable.tick));
                } else {
                    tickView.setBackground(context.getResources().getDrawable(R.drawable.plus_img));
                }
            }

            TextView rowText = (TextView) view.findViewById(R.id.rowTextView);
            rowText.setTypeface(TypefaceUtil.getFontFor(context, "fonts/Roboto-Medium.ttf"));
            holder.tickplus = (ImageView) view.findViewById(R.id.view);
            holder.placeholderImg = (ImageView) view.findViewById(R.id.view1);
            holder.icon = (ImageView) view.findViewById(R.id.rowImageView);
            holder.memTypeLeft = (TextView) view.findViewById(R.id.member_type_left_text1);
            holder.memTypeRight = (TextView) view.findViewById(R.id.member_type_right_text2);
            holder.memTypeTop = (TextView) view.findViewById(R.id.member_type_top_text3);
            holder.memTypeBottom = (TextView) view.findViewById(R.id.member_type_bottom_text4);
            holder.line = view.findViewById(R.id.line);
            holder.rl = (RelativeLayout) view.findViewById(R.id.content);
            holder.text = rowText;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            holder.tickplus.setBackgroundResource(list.get(position).getAdded() ? R.drawable.tick : R.drawable.plus_img);
        }

        // Store the member this row now shows, so the holder always matches the current position.
        holder.player = list.get(position);
        holder.text.setText(list.get(position).getTitle());
        holder.text.setTypeface(TypefaceUtil.getFontFor(context, "fonts/Roboto-Medium.ttf"));
        

        String type = list.get(position).getPrefSide();
        
        // Reset all four labels first, so labels left over from a recycled row's earlier member do
        // not remain visible.
        holder.memTypeLeft.setVisibility(View.GONE);
        holder.memTypeRight.setVisibility(View.GONE);
        holder.memTypeTop.setVisibility(View.GONE);
        holder.memTypeBottom.setVisibility(View.GONE);
        // The match ignores case, and one preference can turn on several labels. For example,
        // "Left Sweep" shows the left and bottom labels.
        if(Utilities.checkForNull(type)) {
        	
        	if (type.toLowerCase().contains("Left".toLowerCase())){
        		holder.memTypeLeft.setVisibility(View.VISIBLE);
        	}
        	
        	if (type.toLowerCase().contains("Right".toLowerCase())){
        		holder.memTypeRight.setVisibility(View.VISIBLE);;
        	}
        	
        	if (type.toLowerCase().contains("Drummer".toLowerCase())){
        		holder.memTypeTop.setVisibility(View.VISIBLE);
        	}
        	
        	if (type.toLowerCase().contains("Sweep".toLowerCase())){
        		holder.memTypeBottom.setVisibility(View.VISIBLE);
        	}
        	
        	// The exact value "0" shows both the left and right labels.
        	if (type.toLowerCase().equals("0")) {
            	holder.memTypeLeft.setVisibility(View.VISIBLE);
            	holder.memTypeRight.setVisibility(View.VISIBLE);
            }
        }
        
        String image = list.get(position).getIcon();
        
     
        // An empty string, or the literal text "null", falls back to the default picture. Any
        // other value is loaded by Picasso and cropped to a circle.
        if ((image).equals("") || (image).equals("null")) {
            holder.icon.setImageResource(R.drawable.default_profile_image);
        } else {
    		Picasso.with(context).load(image).placeholder(R.drawable.default_profile_image)
    				.error(R.drawable.default_profile_image)
    				.transform(new CircleTransform()).into(holder.icon);
        }
        
        // A new listener is set on every bind, so it captures this call's position. Taps only
        // reach onTickClicked when the member at that position is already added.
        holder.tickplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if(list.get(position).getAdded()){
            		onTickClicked(position);
            	}
            }
        });
        // Show the selection controls and divider only in icon mode.
        if(!isIconOnly){
            holder.rl.setVisibility(View.GONE);
            holder.tickplus.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    holder.icon.getLayoutParams());
            layoutParams.setMargins(0, 0, 0, 0);
            
            holder.icon.setLayoutParams(layoutParams);
            
            holder.line.setVisibility(View.GONE);
            
        } else {
        	holder.rl.setVisibility(View.VISIBLE);
        	if(list.get(position).getAdded()) {
                holder.tickplus.setImageResource(R.drawable.tick);
                holder.tickplus.setVisibility(View.VISIBLE);
                holder.placeholderImg.setVisibility(View.GONE);
            } else {
                holder.tickplus.setImageResource(R.drawable.plus_img);
                // Members not yet added hide the tick and show placeholderImg in its place.
                holder.tickplus.setVisibility(View.GONE);
                holder.placeholderImg.setVisibility(View.VISIBLE);
            }
        	
        	holder.line.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public List<Member> getList() {
        return list;
    }
    
    /**
     * Notifies the view twice after the replacement: first that the data changed, then that it is
     * invalid.
     */
    public void set(int pos, Member player) {
        list.set(pos, player);
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    /**
     * Holds the first member before it is overwritten, then writes each member into the other's
     * slot. For example, swapping positions 2 and 5 sets position 2 to the member at 5, then
     * position 5 to the saved member, which sends two rounds of notifications.
     */
    public void swapItems(int first, int second) {
        Member firstMember = (Member) getItem(first);
        set(first, (Member) getItem(second));
        set(second, firstMember);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the member list goes into the parcel. The context, listeners, image loader and
		// isIconOnly are not written.
		dest.writeList(list);
	}

	public static final Parcelable.Creator<PlayerListAdapter> CREATOR = new Creator<PlayerListAdapter>() {

		@Override
		public PlayerListAdapter createFromParcel(Parcel source) {
			return new PlayerListAdapter(source);
		}

		@Override
		public PlayerListAdapter[] newArray(int size) {
			return new PlayerListAdapter[size];
		}
	};
}
