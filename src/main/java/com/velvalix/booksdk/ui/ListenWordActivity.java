/*
 * Reads the words from the intent and speaks them one at a time, with replay repeating the current
 * word and next moving on. After the last word, next switches to a multiple-choice list of all the
 * words. Submit copies each row's checked state into that word's right field and returns the whole
 * list as the result. index is the only progress state and it only moves forward.
 */
package com.velvalix.booksdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalix.booksdk.R;
import com.velvalix.booksdk.XunFei.XFSynthesize;
import com.velvalix.booksdk.event.UnitOfWords;

import java.util.ArrayList;

/**
 * 听写: 逐个读出单元的词语, 读完后由孩子勾出写对的词, 结果返回给网页。
 * 传入 unit_name, unit_id, words; 返回 cmd_type, unit_id, all_words_result(每个词带 right)。
 */
public class ListenWordActivity extends AppCompatActivity implements View.OnClickListener {
    private ArrayList<UnitOfWords.WordsBean> words;
    private int index;
    private XFSynthesize synthesizer;

    private TextView progressText;
    private Button replayButton;
    private Button nextButton;
    private ListView answerList;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_word);
        // The list arrives as Parcelable beans under "words", and speak at the end of onCreate
        // reads the first one at once.
        words = getIntent().getParcelableArrayListExtra("words");
        ((TextView) findViewById(R.id.lw_title)).setText(getIntent().getStringExtra("unit_name"));
        progressText = (TextView) findViewById(R.id.lw_progress);
        replayButton = (Button) findViewById(R.id.lw_replay);
        nextButton = (Button) findViewById(R.id.lw_next);
        answerList = (ListView) findViewById(R.id.lw_answers);
        submitButton = (Button) findViewById(R.id.lw_submit);
        replayButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        synthesizer = new XFSynthesize(this);
        speak();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine when the activity is destroyed.
        synthesizer.destroyTts();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lw_replay) {
            speak();
        } else if (id == R.id.lw_next) {
            // For example, with 3 words, next from index 0 or 1 moves on and speaks, while next
            // from index 2 opens the answer list.
            if (index < words.size() - 1) {
                index++;
                speak();
            } else {
                showAnswers();
            }
        } else if (id == R.id.lw_submit) {
            submit();
        }
    }

    private void speak() {
        UnitOfWords.WordsBean word = words.get(index);
        // Progress is shown one-based, so index 0 of 5 words fills the string with 1 and 5.
        progressText.setText(getString(R.string.listen_word_progress, index + 1, words.size()));
        synthesizer.startSynthesize(word.word, word.spell);
    }

    /**
     * 读完, 列出词语让孩子勾出写对的
     */
    private void showAnswers() {
        // Stops speech so the last word does not keep playing over the checklist.
        synthesizer.stopSynthesize();
        ArrayList<String> items = new ArrayList<>();
        for (UnitOfWords.WordsBean word : words) {
            items.add(word.word + "  " + word.spell);
        }
        // Rows are added in the order of words, so list position i matches words index i in
        // submit.
        answerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, items));
        answerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        progressText.setText(R.string.listen_word_check);
        replayButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        answerList.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    private void submit() {
        for (int i = 0; i < words.size(); i++) {
            // Each word's right is set from the checked state of row i, and an unchecked row sets
            // it to false.
            words.get(i).right = answerList.isItemChecked(i);
        }
        Intent data = new Intent();
        data.putExtra("cmd_type", "wordwrite");
        data.putExtra("unit_id", getIntent().getStringExtra("unit_id"));
        // Returns the same beans with right filled in, under the fixed cmd_type "wordwrite".
        data.putParcelableArrayListExtra("all_words_result", words);
        setResult(RESULT_OK, data);
        finish();
    }
}
