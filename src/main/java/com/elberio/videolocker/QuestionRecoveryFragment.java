/*
 * Collects three question and answer pairs and stores them as the recovery set. onCreateView binds
 * each pair into two parallel arrays, isValid checks that every field is non-blank once trimmed,
 * and save replaces the stored rows with the trimmed values. Both isValid and save read the bound
 * fields, so they need the view to have been created first.
 */
package com.elberio.videolocker;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elberio.videolocker.util.DatabaseManager;

/**
 * The question tab of RecoveryActivity: three questions, each with its answer, that RecoveryDialog
 * asks when the password is forgotten.
 */
public class QuestionRecoveryFragment extends Fragment
{
	/**
	 * Index i here and index i in answerFields belong to one question; save writes each such pair
	 * as one row.
	 */
	private EditText[] questionFields = new EditText[3];
	private EditText[] answerFields = new EditText[3];
	
	public static QuestionRecoveryFragment newInstance()
	{
		return new QuestionRecoveryFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_question_recovery, container, false);
		questionFields[0] = (EditText) view.findViewById(R.id.editQuestion1);
		questionFields[1] = (EditText) view.findViewById(R.id.editQuestion2);
		questionFields[2] = (EditText) view.findViewById(R.id.editQuestion3);
		answerFields[0] = (EditText) view.findViewById(R.id.editAnswer1);
		answerFields[1] = (EditText) view.findViewById(R.id.editAnswer2);
		answerFields[2] = (EditText) view.findViewById(R.id.editAnswer3);
		return view;
	}
	
	// RecoveryDialog compares trimmed answers, so an answer of blanks could never be matched
	public boolean isValid()
	{
		for (int i = 0; i < 3; i++)
		{
			if (TextUtils.isEmpty(questionFields[i].getText().toString().trim())
					|| TextUtils.isEmpty(answerFields[i].getText().toString().trim())) return false;
		}
		return true;
	}
	
	public void save()
	{
		DatabaseManager store = DatabaseManager.getInstance(getActivity());
		// Clearing comes before the inserts, so the three rows written below are the ones left
		// afterwards.
		store.clearRecoveryQuestions();
		for (int i = 0; i < 3; i++)
		{
			ContentValues cv = new ContentValues();
			// Values are trimmed as isValid trims them, so what passed validation is exactly what
			// gets stored.
			cv.put("question", questionFields[i].getText().toString().trim());
			cv.put("answer", answerFields[i].getText().toString().trim());
			store.insertRow(cv, "RECOVERY_DATA");
		}
	}
}
