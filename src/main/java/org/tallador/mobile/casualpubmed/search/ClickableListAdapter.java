/*
 * Base list adapter that turns each data object into a row with the view-holder pattern and
 * highlights the row of the last clicked abstract. getView inflates the row layout only when no
 * recycled view is given. It lets a subclass build a holder through createHolder and keeps that
 * holder in the view's tag. On every call it stores the current item in holder.data before calling
 * bindHolder. The highlight depends on lastid and on the idSelections map of pmid to a flag, which
 * subclasses update on clicks.
 */
package org.tallador.mobile.casualpubmed.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;

/**
 * The adapter used for the searchresults within Casualpubmed app.
 */
public abstract class ClickableListAdapter extends BaseAdapter {
     
	private Context context;
	private LayoutInflater mInflater;    
    private List mDataObjects;
    private int mViewId;  
    /**
     * -1 means no abstract has been clicked yet; otherwise this holds the pmid of the last clicked
     * one.
     */
    protected int lastid = -1;
    /**
     * Maps pmid to whether that row is drawn as selected; this adapter and its subclass change
     * values but never add keys, and the caller's map itself is stored.
     */
    protected Map<Integer, Boolean> idSelections = null;
    
    public ClickableListAdapter(Context c, int modelElementViewId, @SuppressWarnings("rawtypes") List dataObjects, Map<Integer, Boolean> idSelections) {
    	this.context=c;
        mInflater = LayoutInflater.from(c);
        this.mDataObjects = dataObjects;
        this.mViewId = modelElementViewId;
        this.idSelections=idSelections;
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        if (mDataObjects == null) {
            mDataObjects = new ArrayList();
        }
    }
    
    @Override
    public int getCount() {
        return mDataObjects.size();
    }
    
    /**
     * Sets the id of the last clicked pubmedabstract item on this ClickableListAdapter.
     * @param lastclickedpma Id of the last clicked abstract.
     */
    public void setLastpmid(int lastclickedpma){
    	this.lastid=lastclickedpma;
    }

    public int getLastid() {
    	return this.lastid;
    }
    
    @Override
    public Object getItem(int position) {
        return mDataObjects.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is reordered.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled views already carry their holder in the tag, so inflation and child lookups
        // happen only once per row view.
        if (convertView == null) {
            convertView = mInflater.inflate(mViewId, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Assigning data on every call keeps recycled holders, and the click listeners bound to
        // them, pointing at the item now shown; every item is later cast to PubMedAbstract, so the
        // list must hold only abstracts.
        holder.data = getItem(position);        
        bindHolder(holder);       
        
        //the item that was clicked should be rendered differently
		if (lastid != -1 && ((PubMedAbstract) holder.data).getPmid()==lastid ){
			//loop through selections
		    for (Map.Entry<Integer, Boolean> entry : idSelections.entrySet()) {
		    	//only selections that are true are rendered as selections
		        if (  entry.getKey().equals( ((PubMedAbstract)holder.data).getPmid() ) && entry.getValue()){
		        	//mark the view
			        TextView tv = (TextView)convertView.findViewById(R.id.itemrowarticletitle);
			        // Reached for the row whose pmid equals lastid and whose flag is true, e.g.
			        // lastid 22 with 22 mapped to true; the title's parent layout gets the
			        // selected gradient.
			        tv.setTextColor(context.getResources().getColor(R.color.libraryitemrowtitle));
			        LinearLayout rl = (LinearLayout) tv.getParent();
			        rl.setBackgroundDrawable( context.getResources().getDrawable(R.drawable.gradient_selecteditem) );
		        }
		    }
		} else {
	        // Every other row has its background cleared, which also removes a highlight left on a
	        // recycled view.
	        TextView tv = (TextView)convertView.findViewById(R.id.itemrowarticletitle);
	        tv.setTextColor(context.getResources().getColor(R.color.libraryitemrowtitle));
	        LinearLayout rl = (LinearLayout) tv.getParent();
	        rl.setBackgroundDrawable( null );
		}
		
        return convertView;
    }
    
    /**
     * Subclasses find the row's child views and attach listeners in createHolder, and fill them
     * from holder.data in bindHolder.
     */
    protected abstract ViewHolder createHolder(View convertView);
    protected abstract void bindHolder(ViewHolder holder);
    
    /**
     * Click listener bound to one holder; it forwards to the two-argument onClick, so the handler
     * reads whatever item the holder holds at click time.
     */
    public abstract static class OnClickListener implements View.OnClickListener {
        
    	private ViewHolder mViewHolder;
        
        public OnClickListener(ViewHolder viewHolder) {
            this.mViewHolder = viewHolder;
        }
        
        public void onClick(View v) {
            onClick(v, mViewHolder);
        }
        
        abstract public void onClick(View v, ViewHolder holder);
    }
    
    public static class ViewHolder {
        
    	public Object data;
        
    }
    
}
