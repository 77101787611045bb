/*
 * Registration screen built as a three-page ViewPager. Pages 0 and 1 are IntroductionFragment
 * instances that each show a fixed image, and page 2 is RegisterFormFragment. A page-change
 * listener keeps three indicator images in step by lighting the one for the selected page. The
 * page count from SectionsPagerAdapter, the indicator views and the switch cases all assume
 * exactly three pages.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.fragment.RegisterFormFragment;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    private ViewPager mViewPager;
    /**
     * Indicator dots, one per page; after a page is selected exactly one of them shows signal_on.
     */
    private ImageView img1, img2, img3;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setToolbarTitle(R.string.title_activity_register);
        img1 = findViewById(R.id.indicator_1);
        img2 = findViewById(R.id.indicator_2);
        img3 = findViewById(R.id.indicator_3);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Only page selection is handled. The dots change in onPageSelected, so their state before
        // the first selection comes from the layout, not from this code.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                switch (i) {
                    case 0:
                        img1.setImageResource(R.drawable.signal_on);
                        img2.setImageResource(R.drawable.signal_off);
                        img3.setImageResource(R.drawable.signal_off);
                        break;
                    case 1:
                        img1.setImageResource(R.drawable.signal_off);
                        img2.setImageResource(R.drawable.signal_on);
                        img3.setImageResource(R.drawable.signal_off);
                        break;
                    case 2:
                        img1.setImageResource(R.drawable.signal_off);
                        img2.setImageResource(R.drawable.signal_off);
                        img3.setImageResource(R.drawable.signal_on);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Position 2 is the form; positions 0 and 1 get an introduction page that receives its
            // position as section number.
            if (i == 2) {
                return RegisterFormFragment.newInstance();
            } else {
                return IntroductionFragment.newInstance(i);
            }
        }

        @Override
        public int getCount() {
            // Must match the three indicators and the cases handled in onPageSelected.
            return 3;
        }
    }

    /**
     * Introduction page whose image is chosen from the section number stored in its arguments, so
     * a fragment the system recreates from those arguments shows the same image.
     */
    public static class IntroductionFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static IntroductionFragment newInstance(int sectionNumber) {
            IntroductionFragment fragment = new IntroductionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_register_introduction, container, false);
            ImageView imageView = rootView.findViewById(R.id.img_introduction);
            // Only sections 0 and 1 set an image; any other number leaves whatever the layout
            // defines.
            int position = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.regist_desc_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.regist_desc_2);
                    break;
            }
            return rootView;
        }
    }
}
