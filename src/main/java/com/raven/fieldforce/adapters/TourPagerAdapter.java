/*
 * Feeds a ViewPager with tour pages built from a list of Tour items, each page showing a title, an
 * icon resource and a description. instantiateItem inflates a page, adds it to the container and
 * returns the view itself as the page key. isViewFromObject compares views against that key, and
 * destroyItem removes the page. No page state is saved or restored.
 */
package com.raven.fieldforce.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raven.fieldforce.R;
import com.raven.fieldforce.models.Tour;

import java.util.ArrayList;

public class TourPagerAdapter extends PagerAdapter
{
    private ArrayList<Tour> tours;
    private Context context;
    private LayoutInflater inflater;

    public TourPagerAdapter(Context context, ArrayList<Tour> tours)
    {
        this.context = context;
        this.tours = tours;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return tours.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View tourView = inflater.inflate(R.layout.row_item_initial_tour, container, false);

        assert tourView != null;
        TextView tourTitle = (TextView) tourView.findViewById(R.id.tourTitle);
        ImageView tourIcon = (ImageView) tourView.findViewById(R.id.tourIcon);
        TextView tourDescription = (TextView) tourView.findViewById(R.id.tourDescription);

        tourTitle.setText(tours.get(position).tourTitle);
        // tourIcon is used as a drawable resource id.
        tourIcon.setImageResource(tours.get(position).tourIcon);
        tourDescription.setText(tours.get(position).tourDescription);

        // Inserting at index 0 puts the new page first among the container's children.
        container.addView(tourView, 0);
        return tourView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // This works because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
    }

    /**
     * Returning null here and ignoring restoreState means pages are always rebuilt from the tours
     * list.
     */
    @Override
    public Parcelable saveState()
    {
        return null;
    }
}
