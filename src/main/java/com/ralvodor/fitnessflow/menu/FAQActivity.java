package com.ralvodor.fitnessflow.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.RalvodorYouTubeBaseActivity;

public class FAQActivity extends RalvodorYouTubeBaseActivity {
	
    public static Intent getStartIntent(Context context){
    	return new Intent(context, FAQActivity.class);
    }
    
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.help_activity);
	    mListView = (ListView) findViewById(R.id.faq_list);
	    // For this listview, use our custom faq_list_row to display items,
	    // set the faq_array array adapter to contain the faq content
	    
	    // inflate a faq_list_row, modify it a bit, and then add it as the list header
	    TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.faq_list_row, null);
	    tv.setBackgroundColor(getResources().getColor(R.color.dark_gray));
	    // getDimension already returns pixels, so the size is set in px to avoid scaling it twice.
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.v_large_text));
	    tv.setTextColor(Color.WHITE);
	    tv.setText(R.string.faq_title);
	    // The header is added before setAdapter, which older ListView versions require. It also
	    // takes list position 0.
	    mListView.addHeaderView(tv);

	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.faq_array, 
	    																	 R.layout.faq_list_row);
	    mListView.setAdapter(adapter);
	}
	
}
