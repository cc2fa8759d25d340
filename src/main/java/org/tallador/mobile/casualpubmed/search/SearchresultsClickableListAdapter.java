/*
 * Shows search results as rows of title with year, journal and authors, and turns a click on a
 * title into a details request on SearchresultsListActivity. The title listener marks the clicked
 * pmid through prepareSelection. It then redraws the list with notifyDataSetChanged, so the base
 * adapter repaints the highlight, and calls getMoreDetails. When the activity has a details frame,
 * the request is skipped if that pmid is already shown there. changeSelection applies the same
 * flag switch for an id given by the caller.
 */
package org.tallador.mobile.casualpubmed.search;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.tallador.mobile.casualpubmed.R;
import org.tallador.mobile.casualpubmed.entity.PubMedAbstract;

/**
 * The adapter used with the listed search results within Casualpubmed for searchresults that connect clicking an item to the display of additional details about that item.
* ClickableListAdapter for search results.
*
 */
public class SearchresultsClickableListAdapter extends ClickableListAdapter {

	private SearchresultsListActivity activity = null;

    public SearchresultsClickableListAdapter( SearchresultsListActivity searchresultsListActivity, int modelElementViewId, List<PubMedAbstract> dataObjects, Map<Integer, Boolean> idSelections ) {
        super(searchresultsListActivity, modelElementViewId, dataObjects, idSelections );
        this.activity=searchresultsListActivity;
    }
    
    @Override
    protected void bindHolder(ClickableListAdapter.ViewHolder holder) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        PubMedAbstract pubmedabstract = (PubMedAbstract) myViewHolder.data;
        
        // Only the first four characters of the journal date appear in brackets, e.g. a date
        // starting with 2014 gives Title (2014); the date needs at least four characters, or
        // substring throws.
        myViewHolder.tvArticleTitle.setText(pubmedabstract.getArticletitle() + " ("+ pubmedabstract.getJournalpubdate().substring(0, 4) + ")");
        myViewHolder.tvJournalTitle.setText(pubmedabstract.getJournaltitle());
        myViewHolder.tvAuthors.setText(pubmedabstract.getAuthors());
        
    }
    
    @Override
    protected ClickableListAdapter.ViewHolder createHolder(View convertView) {
        // Only the title view gets a click listener; the journal and author views are not
        // clickable.
        TextView tvArticleTitle = (TextView) convertView.findViewById(R.id.itemrowarticletitle);
        TextView tvJournalTitle = (TextView) convertView.findViewById(R.id.itemrowjournaltitle);
        TextView tvAuthors = (TextView) convertView.findViewById(R.id.itemrowauthors);
        MyViewHolder holder = new MyViewHolder(tvArticleTitle, tvAuthors, tvJournalTitle);
                
        tvArticleTitle.setOnClickListener(new ClickableListAdapter.OnClickListener(holder) {
            @Override
            public void onClick(View v, ClickableListAdapter.ViewHolder holder) {
                PubMedAbstract pubmedabstract = (PubMedAbstract) holder.data;

                //no details frame in the current layout
                if ( !SearchresultsClickableListAdapter.this.activity.isDetailsframefound() ) {
                    // Without a details frame, each click selects the row and requests details,
                    // even for the row already selected.
                    SearchresultsClickableListAdapter.this.prepareSelection(holder);
                    SearchresultsClickableListAdapter.this.notifyDataSetChanged();
			    	
			    	//call for details
                	SearchresultsClickableListAdapter.this.activity.getMoreDetails(pubmedabstract);
                } else {
                    //only load details when no other or a different item is shown
		        	if (SearchresultsClickableListAdapter.this.activity.getDetailsfragment()==null || (SearchresultsClickableListAdapter.this.activity.getDetailsfragment()!=null && SearchresultsClickableListAdapter.this.activity.getDetailsfragment().getCurrentPmid()!=pubmedabstract.getPmid())){
	                    
	                    // With a details frame, details are requested only when no fragment exists
	                    // or it shows another pmid, so clicking the displayed item does nothing.
	                    SearchresultsClickableListAdapter.this.prepareSelection(holder);
				    	SearchresultsClickableListAdapter.this.notifyDataSetChanged();			    	

				        SearchresultsClickableListAdapter.this.activity.getMoreDetails(pubmedabstract);
				    }
			    }
            }
        });
        return holder;
    }

    /**
     * Moves the true flag from lastid to the clicked pmid, e.g. lastid 11 and a click on 22 sets
     * 11 to false and 22 to true. Only keys already in idSelections change, and clicking the same
     * pmid again leaves the map as it is.
     */
    public void prepareSelection(ViewHolder holder) {
    	int pmid = ((PubMedAbstract) holder.data).getPmid();
    	if (this.lastid != pmid){
        	//loop through
		    for (Map.Entry<Integer, Boolean> entry : idSelections.entrySet()) {
		    	if (this.lastid != -1 ){
			    	if (entry.getKey().equals(this.lastid)) {
			    		entry.setValue(false);
			    	}
		    	}
			    if (entry.getKey().equals(pmid)) {
			    	//set true
			    	entry.setValue(true);
			    }
		    }
    	}
    	// lastid is updated even when the pmid has no entry in the map, and then no row is
    	// highlighted.
    	this.lastid = pmid;
    }
    

	/**
	 * Same flag switch as prepareSelection, for an id supplied directly; it does not call
	 * notifyDataSetChanged, so rows keep their look until the list is redrawn.
	 */
	public void changeSelection(int idtohighlight) {
    	if (this.lastid != idtohighlight){
        	//loop through
		    for (Map.Entry<Integer, Boolean> entry : idSelections.entrySet()) {
		    	if (this.lastid != -1 ){
			    	if (entry.getKey().equals(this.lastid)) {
			    		entry.setValue(false);
			    	}
		    	}
			    if (entry.getKey().equals(idtohighlight)) {
			    	//set true
			    	entry.setValue(true);
			    }
		    }
    	}
    	this.lastid = idtohighlight;
    }

    /**
     * Holds the three text views of a result row, so bindHolder does not look them up again.
     */
    static class MyViewHolder extends ClickableListAdapter.ViewHolder {
        TextView tvArticleTitle= null;
        TextView tvAuthors= null;
        TextView tvJournalTitle = null;
        
        public MyViewHolder(TextView tvtitle, TextView tvauthors, TextView tvjournal) {
        	this.tvArticleTitle = tvtitle;
        	this.tvAuthors = tvauthors;
        	this.tvJournalTitle = tvjournal;
        }
    }
    
}
