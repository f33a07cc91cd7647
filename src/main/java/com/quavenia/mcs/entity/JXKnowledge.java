/*
 * One knowledge-base entry: a question and its answer, fixed by the constructor, with no setters.
 */
package com.quavenia.mcs.entity;

/**
 * 知识库条目
 */
public class JXKnowledge {
	private String question;
	private String answer;

	public JXKnowledge(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
