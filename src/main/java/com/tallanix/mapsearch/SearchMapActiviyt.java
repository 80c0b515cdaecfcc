/*
 * Lets the user pick a city by scrolling an alphabetized list, jumping with a side bar, filtering
 * with typed text or tapping one of nine header buttons, and opens CityUserActivity with that
 * city's "citycode" and "cityname". getCity parses the raw citycode resource into map (name to
 * code) and, as it does so, fills mArrayList with the names in file order. initview then wraps
 * those names as CityModel entries titled by pinyin initial, sorts them with PingyingComparator
 * and shows them through SearchMapAdapt. getCity must run before initview, or the list is built
 * from an empty mArrayList.
 */
package com.tallanix.mapsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.mapactivity.MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMapActiviyt extends Activity  implements View.OnClickListener{
	private ListView mListView; 
	private SideBar sideBar; 
	private CharacterParser characterParser;
	private List<CityModel> list;
	private SearchMapAdapt mAdapt;
	private PingyingComparator pingyingComparator;
	private EditText mEdittext;
	private Map<String, String> map =null;
	private List<AVUser> mAvUsers;
	private Button[] buttons;
	private  ArrayList<String> mArrayList=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapsearchactivity);
		getActionBar().setTitle(R.string.search);
		mListView=(ListView) findViewById(R.id.mapactivity_listview);
		sideBar=(SideBar) findViewById(R.id.mapactivity_sidebar);
		 map=getCity();
	    
		initview();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityModel cityModel=(CityModel) parent.getAdapter().getItem(position);
				// the list header has no city model
				if(cityModel==null)
				{
					return;
				}
				// A name absent from map gives a null "citycode" extra.
				String citycode=map.get(cityModel.getCityName());
				Intent intent=new Intent(SearchMapActiviyt.this, CityUserActivity.class);
				intent.putExtra("citycode", citycode);
				intent.putExtra("cityname", ((CityModel) parent.getAdapter().getItem(position)).getCityName());
				startActivity(intent);
			}
			
		});
	}
	/**
	 * Builds the header, the city list and its order, and wires the header buttons, side bar and
	 * search box; it reads mArrayList, so map must already be loaded.
	 */
	private void initview() {
		// 实例化汉字转拼音类 
		characterParser=CharacterParser.getInstance();
		//填充数据
		View mHeaderView=LayoutInflater.from(this).inflate(R.layout.maplistviewheader, null);
		buttons=new Button[] {(Button) mHeaderView.findViewById(R.id.mapheader_button1),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button2),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button3),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button4),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button5),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button6),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button7),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button8),
				         (Button) mHeaderView.findViewById(R.id.mapheader_button9)};
		
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		mListView.addHeaderView(mHeaderView);
		
		list=filledData(mArrayList);
		mAdapt=new  SearchMapAdapt(this, list);
		pingyingComparator=new PingyingComparator();
		
		// Every header button routes to onClick, which matches on the button's id.
		for(int i=0;i<buttons.length;i++)
		{
			buttons[i].setOnClickListener(this);
		}
		
		
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position=mAdapt.getSectionForPosition(s.charAt(0));
				// A result of -1 leaves the list position unchanged.
				if(position!=-1)
				{
					// The list's header row comes before the cities.
					mListView.setSelection(position + mListView.getHeaderViewsCount());
				}				
			}
		});
		 // This empty listener is replaced by the one onCreate sets after initview returns.
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		 });
		 // Sorts by section title, letters in order and "#" last, before the adapter is shown.
		 Collections.sort(list,pingyingComparator);
		 mListView.setAdapter(mAdapt);
		 mEdittext=(EditText) findViewById(R.id.mapheader_edittext);
	     // Every change to the text reruns filterData on the full text.
	     mEdittext.addTextChangedListener(new TextWatcher()
	     {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据的列表
				filterData(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
	    	 
	     });
		
	     
}

	/**
	 * Wraps each name as a CityModel titled by the upper-cased first character of its pinyin from
	 * characterParser, or "#" when that character is not A to Z; e.g. pinyin "beijing" gives title
	 * "B".
	 */
	private List<CityModel> filledData(ArrayList arrayList) {
		List<CityModel> mSortList=new ArrayList<CityModel>();
         for(int i=0;i<arrayList.size();i++)
         {
        	 CityModel sortModel=new CityModel();
        	 sortModel.setCityName(arrayList.get(i).toString());
        	 //汉字转换成拼音
        	 String pinyin = characterParser.getSelling(arrayList.get(i).toString());
        	 String sortString=("" + pinyin.charAt(0)).substring(0, 1).toUpperCase();
        	 if (sortString.matches("[A-Z]")) {
                 sortModel.setNameTitle(sortString.toUpperCase()); 
             } else {
                 sortModel.setNameTitle("#");
             }
 			mSortList.add(sortModel);
         }
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param nameTitle
	 */
	private void filterData(String nameTitle) 
	{	 
		// Empty text restores the whole list; otherwise a city stays if its name contains the text
		// or its pinyin starts with it, case-sensitively, so typing "bei" keeps a city whose
		// pinyin begins "bei".
		List<CityModel> filterDateList=new ArrayList<CityModel>();
		if(TextUtils.isEmpty(nameTitle))
		{
			// In this branch the full list itself is passed on and sorted in place.
			filterDateList=list;
		}else {
			filterDateList.clear();
			for(CityModel sortModel:list)
			{
				String name=sortModel.getCityName();
				
				if(name.indexOf(nameTitle.toString())!=-1||
						characterParser.getSelling(name).startsWith(nameTitle.toString()))
				{
					filterDateList.add(sortModel);
				}
			}
		}
		
		Collections.sort(filterDateList,pingyingComparator);
		mAdapt.updateListView(filterDateList);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Going up finishes this screen and opens MapActivity anew, tagged as coming from
		// "DiscoverActivity".
		case android.R.id.home:
			finish();	
			Intent intent = new Intent(SearchMapActiviyt.this, MapActivity.class);
			intent.putExtra("classname", "DiscoverActivity");
			startActivity(intent);
			break;
		}
		return true;
	}
	private Map<String, String> getCity() {
	      // The stream is closed in finally whether or not parsing succeeds; if reading throws,
	      // maps stays null, so map is null too.
	      InputStream inputStream=getResources().openRawResource(R.raw.citycode);
	      Map<String, String> maps=null;
	      String jsonString="";
	      try {
			jsonString=readTextFromSDcard(inputStream);
			maps=getMap(jsonString);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return maps;
	}  
        /**
  	     * 从raw文件中读取数据到String
  	     */
  		private String readTextFromSDcard(InputStream inputStream)
  				throws Exception {
  			// Reads the resource line by line with the platform default charset and rejoins the
  			// lines with "\n", since getMap collapses all whitespace later.
  			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
  			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
  			StringBuffer buffer = new StringBuffer("");
  			String str;
  			while ((str = bufferedReader.readLine()) != null) {
  				buffer.append(str);
  				buffer.append("\n");
  			}
  			return buffer.toString();
  		}
  		private  Map<String, String> getMap(String jsonString)
  		{
  			HashMap<String, String> maps=new HashMap<String, String>();
  			/* 转换中文空格 */
  			jsonString = jsonString.replaceAll("[\\s]+", " ");
  			// After whitespace runs become single spaces, each match is 1 to 9 digits, a space and
  			// 1 to 9 CJK characters, e.g. "12 北京", which maps 北京 to "12" and appends 北京 to
  			// mArrayList.
  			Pattern pattern = Pattern.compile("[0-9]{1,9}[\\s][\\u4e00-\\u9fa5]{1,9}");// 匹配的模式
  			Matcher matcher = pattern.matcher(jsonString);
  			while (matcher.find()) {
  			String[] key_value = matcher.group().split(" ");
  			 // A name found twice appears twice in mArrayList, while map keeps only the last code.
  			 mArrayList.add(key_value[1]);
  			maps.put(key_value[1], key_value[0]);
  			}
  			return maps;
  		}
  		
// Builds the pinyin initials of the given text, "#" for non-pinyin tokens
public String getFirstPinYin(String nextLine) {  
    String strFirstName = nextLine;  
    // Tokenizing happens only when the Collator offers the China locale; otherwise, or when no
    // tokens come back, the input is returned unchanged.
    if (Arrays.asList(Collator.getAvailableLocales()).contains(Locale.CHINA)) {  
    ArrayList<com.tallanix.mapsearch.HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(strFirstName);  
    if (tokens != null && tokens.size() != 0) {  
        strFirstName = "";  
    for (com.tallanix.mapsearch.HanziToPinyin.Token token : tokens) {  
    // Tokens of type 2 add the first character of their target; every other token adds "#".
    if (token.type == 2) {  
    strFirstName += token.target.charAt(0);  
            }else {  
  strFirstName +="#";  
            }  
              }  
            }  
  }  
    return strFirstName;  
  }
@Override
public void onClick(View v) {
	// Each header button carries a fixed city name; its code comes from map, and both are passed
	// to CityUserActivity the same way a list tap passes them.
	int id=v.getId();
	String citycode;
	Intent intent;
	switch(id)
	{
	case R.id.mapheader_button1 ://北京
		citycode=map.get("北京");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "北京");
		startActivity(intent);
		break;
	case R.id.mapheader_button2://深圳
		citycode=map.get("深圳");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "深圳");
		startActivity(intent);
		break;
	case R.id.mapheader_button3://厦门
		citycode=map.get("厦门");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "厦门");
		startActivity(intent);
		break;
	case R.id.mapheader_button4://上海
		citycode=map.get("上海");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "上海");
		startActivity(intent);
		break;
	case R.id.mapheader_button5://大理
		citycode=map.get("大理");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "大理");
		startActivity(intent);
		break;
	case R.id.mapheader_button6://成都
		citycode=map.get("成都");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "成都");
		startActivity(intent);
		break;
	case R.id.mapheader_button7://广州
		citycode=map.get("广州");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "广州");
		startActivity(intent);
		break;
	case R.id.mapheader_button8://丽江
		citycode=map.get("丽江");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "丽江");
		startActivity(intent);
		break;
	case R.id.mapheader_button9://桂林
		citycode=map.get("桂林");
		intent=new Intent(this, CityUserActivity.class);
		intent.putExtra("citycode", citycode);
		intent.putExtra("cityname", "桂林");
		startActivity(intent);
		break;
	}
	
}
}
