/*
 * Builds its form at runtime from the JSON string in the json_survey extra, adding a label and an
 * answer field per question and tagging each field with that question's id. Submit collects the
 * fields into a JSON object keyed by those tags plus survey_id, returns it as a string in the
 * answers extra with RESULT_OK, and finishes.
 */
package in.co.ralnorel.amritacms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.co.ralnorel.amritacms.R;
import in.co.ralnorel.amritacms.helpers.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shows a survey, one answer field a question, and hands the answers back by question id
public class SurveyActivity extends AppCompatActivity {
    private JSONObject survey;
    /**
     * Each field's tag holds its question id as a String; submitAnswers casts the tag back, so
     * tags must stay Strings.
     */
    private ArrayList<EditText> answerFields = new ArrayList<>();

    private void submitAnswers() {
        try {
            JSONObject answers = new JSONObject();
            // getInt throws when the survey has no numeric id, which lands in the catch, so no
            // result is set and the activity stays open.
            answers.put("survey_id", survey.getInt("id"));
            for (EditText answerField : answerFields) {
                // put replaces any earlier value, so two questions sharing an id keep only the
                // later field's answer.
                answers.put((String) answerField.getTag(), answerField.getText().toString());
            }
            setResult(RESULT_OK, new Intent().putExtra("answers", answers.toString()));
            finish();
        } catch (JSONException e) {
            AppUtils.showError(this);
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        LinearLayout questionsView = findViewById(R.id.questions);
        try {
            survey = new JSONObject(getIntent().getStringExtra("json_survey"));
            getSupportActionBar().setTitle(survey.getString("title"));
            JSONArray questions = survey.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                TextView questionView = new TextView(this);
                questionView.setText(question.getString("question"));
                EditText answerField = new EditText(this);
                // getString yields the id as text even when the JSON holds a number, which matches
                // the String cast in submitAnswers.
                answerField.setTag(question.getString("id"));
                questionsView.addView(questionView);
                questionsView.addView(answerField);
                answerFields.add(answerField);
            }
        } catch (JSONException e) {
            AppUtils.showError(this);
            finish();
        }
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswers();
            }
        });
    }
}
