// Stand-in for the common base of the pickers of com.vincent.filepicker (MultiType-FilePicker library): lists the
// device's files of one kind from MediaStore, lets the user tick up to extra "MaxNumber" of them and returns them as
// a Parcelable list under the picker's result key.
package com.vincent.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vincent.filepicker.filter.entity.BaseFile;

import java.util.ArrayList;

abstract class BasePickActivity<T extends BaseFile> extends Activity {

    private final ArrayList<String> mPaths = new ArrayList<>();
    private int mMaxNumber;
    private ListView mListView;
    private TextView mTitle;

    /** 标题 */
    abstract String title();

    /** MediaStore 中这类文件的地址 */
    abstract Uri contentUri();

    /** 返回结果的 extra 名 */
    abstract String resultKey();

    abstract T newFile(String path);

    /** 查询条件，默认全部 */
    String selection() {
        return null;
    }

    String[] selectionArgs() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxNumber = getIntent().getIntExtra("MaxNumber", 9);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        mTitle = new TextView(this);
        mTitle.setTextSize(18);
        bar.addView(mTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(this);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        bar.addView(done);
        root.addView(bar);
        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        ArrayList<String> names = new ArrayList<>();
        // The files are queried on the main thread during onCreate. The MultiType-FilePicker
        // pickers load them through a loader instead.
        Cursor cursor = getContentResolver().query(contentUri(), new String[]{MediaStore.MediaColumns.DATA},
                selection(), selectionArgs(), MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    mPaths.add(path);
                    names.add(path.substring(path.lastIndexOf('/') + 1));
                }
            }
            cursor.close();
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListView.getCheckedItemCount() > mMaxNumber) {
                    mListView.setItemChecked(position, false);
                    Toast.makeText(BasePickActivity.this, "最多只能选择" + mMaxNumber + "个", Toast.LENGTH_SHORT).show();
                }
                showCount();
            }
        });
        showCount();
    }

    private void showCount() {
        mTitle.setText(title() + "（" + mListView.getCheckedItemCount() + "/" + mMaxNumber + "）");
    }

    private void finishWithResult() {
        ArrayList<T> list = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mPaths.size(); i++) {
            if (checked.get(i)) {
                // Each chosen file is built from its path alone. The library's pickers also fill
                // in MediaStore fields such as name, size and date.
                list.add(newFile(mPaths.get(i)));
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(resultKey(), list);
        setResult(RESULT_OK, data);
        finish();
    }
}
