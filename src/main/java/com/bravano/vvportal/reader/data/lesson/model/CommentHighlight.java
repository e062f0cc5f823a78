package com.bravano.vvportal.reader.data.lesson.model;

public class CommentHighlight {
}
