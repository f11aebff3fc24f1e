/*
 * Shows one page of a paged step-by-step FAQ. newInstance stores a page index in the fragment
 * arguments, onCreate reads it back, and onCreateView shows the matching step image. Because the
 * index lives in the arguments, a fragment the framework recreates shows the same page.
 */
package com.calmenex.android.movit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FaqStepPageFragment extends Fragment 
{
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    int pageNumber;
    int backColor;

    /**
     * Use this instead of the constructor: a fragment built with the plain constructor has no
     * arguments, and getArguments() in onCreate would return null.
     */
    static FaqStepPageFragment newInstance(int page) 
    {
    	FaqStepPageFragment pageFragment = new FaqStepPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt ( ARGUMENT_PAGE_NUMBER, page );
        pageFragment.setArguments( arguments );
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt ( ARGUMENT_PAGE_NUMBER );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.faq_step_page_fragment, null);
        ImageView pageImage = (ImageView)view.findViewById ( R.id.image );
        // Index 0 shows faq_step1 and so on up to 6 for faq_step7; any other index leaves the
        // image defined in the layout.
        switch( pageNumber )
        {
        case 0:	pageImage.setImageResource ( R.drawable.faq_step1 );
				break;
        case 1:	pageImage.setImageResource ( R.drawable.faq_step2 );
				break;
        case 2:	pageImage.setImageResource ( R.drawable.faq_step3 );
				break;
        case 3:	pageImage.setImageResource ( R.drawable.faq_step4 );
				break;
        case 4:	pageImage.setImageResource ( R.drawable.faq_step5 );
				break;      
        case 5:	pageImage.setImageResource ( R.drawable.faq_step6 );
				break;      
        case 6:	pageImage.setImageResource ( R.drawable.faq_step7 );
				break;      
        }

        return view;
    }
}
