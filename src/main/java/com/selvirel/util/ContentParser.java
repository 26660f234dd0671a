/*
 * Reads two XML formats from local files with a pull parser: lesson content becomes Content items
 * holding their Word entries, and a recommendation list becomes Label items holding course
 * TextPairs. Both parsers create the result list at the start-document event, open an item on its
 * start tag, fill it from attributes and nested tags, and append it only on the matching end tag.
 * A missing file gives an empty list, while a parse exception is logged and whatever was gathered
 * so far is returned. A helper also derives a .wav path from an .isb path and has isaybioYH write
 * it.
 */
package com.selvirel.util;

import android.content.Context;

import com.selvirel.entity.Content;
import com.selvirel.entity.Label;
import com.selvirel.entity.TextPair;
import com.selvirel.entity.Word;

import isaybio.isaybioYH;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析课程数据的XML
 */
public class ContentParser {

    /**
     * 解析课程内容的XML
     *
     * @param context  Context
     * @param wordsFilePath 课程内容xml文件路径
     * @return List
     */
    public static List<Content> parseContentXml(Context context, String wordsFilePath) {
        // Stays null until the start-document event, so an exception before that, for example
        // while opening the stream or creating the parser, makes the method return null rather
        // than an empty list.
        List<Content> contents = null;
        InputStream inStream = null;
        // clearFlags is called before any input is read, so the setCurrentTag and putFlag calls
        // made while parsing follow it.
        Content.clearFlags();
        File file = new File(wordsFilePath);

        // A missing file is not an error: it is logged and an empty, non-null list comes back.
        if (!file.exists()) {
            SelvirelLog.debug("getContentData", "return getLessonContentData data size==0 ");
            return new ArrayList<>();
        }

        try {
            inStream = new FileInputStream(wordsFilePath);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inStream, "UTF-8");
            int eventType = parser.getEventType();
            // These carry state across events: content is the open s item, word the latest w
            // entry, and pId a teacher id waiting for its gender.
            Content content = null;
            Word word = null;
            String pId = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        contents = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("title")) {
                            Content.setCurrentTag(parser.nextText());
                        } else if (name.equals("s")) {
                            // Each s element starts a new item; its t, st and et attributes go to
                            // translation, start time and end time, and an absent attribute comes
                            // through as null.
                            content = new Content();
                            content.setTranslation(
                                    parser.getAttributeValue(null, "t"));
                            content.setStartTime(
                                    parser.getAttributeValue(null, "st")
                            );
                            content.setEndTime(
                                    parser.getAttributeValue(null, "et")
                            );
                        } else if (name.equals("ot")) {
                            // ot, ps and tt fill the open item; outside an s element content is
                            // null, and the exception that follows ends the whole parse with the
                            // items gathered so far.
                            content.setTitle(parser.nextText());
                        } else if (name.equals("ps")) {
                            content.setAuthor(parser.nextText());
                        } else if (name.equals("tt")) {
                            content.setText(parser.nextText());
                        } else if (name.equals("teacher")) {
                            pId = parser.getAttributeValue(null, "id");
                        } else if (name.equals("gender")) {
                            // Gender is read only right after a teacher id, and the id is then
                            // cleared so a later gender element without its own teacher is
                            // ignored. For example, teacher id 3 followed by gender male calls
                            // putFlag("3", true), and any other text gives false.
                            if (pId != null) {
                                if ("male".equals(parser.nextText()))
                                    Content.putFlag(pId, true);
                                else
                                    Content.putFlag(pId, false);
                                pId = null;
                            }
                        } else if (name.equals("w")) {
                            // Each w element replaces the pending word; a word is added to the
                            // open item only when a following text element supplies its meaning.
                            word = new Word();
                            word.pinyin = parser.getAttributeValue(null, "et");
                            word.text = parser.getAttributeValue(null, "st");
                        } else if (name.equals("text")) {
                            if (word != null) {
                                word.meaning = parser.nextText();
                                if (content != null) {
                                    content.words.add(word);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The item is appended only on its closing s tag and then cleared, so each
                        // s element adds at most one item.
                        if (parser.getName().equals("s")) {
                            if (content != null) {
                                contents.add(content);
                                content = null;
                            }
                        }
                        break;
                }
                // After nextText the parser sits on that tag's end event, so this call moves past
                // it and the END_TAG case never sees the ends of ot, ps, tt, title, gender or
                // text; none of them need it.
                eventType = parser.next();
            }
        } catch (Exception e) {
            SelvirelLog.error("getContentData", "getLessonContentData parse xml exception=" + e.toString());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                SelvirelLog.debug("getContentData", "colse stream err=" + e.toString());
            }
        }
        return contents;
    }

    /**
     * 解析 推荐列表的XML
     *
     * @param context  Context
     * @param wordsFilePath 推荐列表xml文件路径
     * @return List
     */
    public static List<Label> parseRecommendXml(Context context, String wordsFilePath) {
        List<Label> recommendList = null;
        InputStream inStream = null;
        File file = new File(wordsFilePath);

        if (!file.exists()) {
            SelvirelLog.debug("getRecommendXML", "return getContentData path file not exists ");
            return new ArrayList<>();
        }

        try {
            inStream = new FileInputStream(wordsFilePath);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inStream, "UTF-8");
            int eventType = parser.getEventType();
            List<TextPair> lPairs = null;
            Label label = null;
            TextPair tp = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        recommendList = new ArrayList<Label>();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // A pkg element opens a Label from its id and title attributes, with a
                        // fresh list for its courses.
                        if ("pkg".equals(name)) {
                            label = new Label();
                            label.setId(parser.getAttributeValue(null, "id"));
                            label.setTitle(parser.getAttributeValue(null, "title"));
                            lPairs = new ArrayList<TextPair>();
                        } else if ("intro".equals(name)) {
                            // intro 不处理
                        } else if ("course".equals(name)) {
                            // The title attribute becomes the pair's first value and the file
                            // attribute its second.
                            tp = new TextPair();
                            tp.setFirst(parser.getAttributeValue(null, "title"));
                            tp.setSecond(parser.getAttributeValue(null, "file"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endName = parser.getName();
                        // A pair is added only on the course end tag; a course outside any pkg
                        // meets a null list, and the exception stops the parse with the labels
                        // completed so far.
                        if ("course".equals(endName)) {
                            lPairs.add(tp);
                            tp = null;
                        } else if ("pkg".equals(endName)) {
                            // Closing pkg attaches the collected pairs, appends the label and
                            // clears both, so the next pkg starts empty; a pkg with no course gets
                            // an empty list.
                            label.setPairs(lPairs);
                            recommendList.add(label);
                            lPairs = null;
                            label = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            SelvirelLog.error("getRecommendXML", "getRecommendXML parse xml exception=" + e.toString());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                SelvirelLog.debug("getRecommendXML", "colse stream err=" + e.toString());
            }
        }
        return recommendList;
    }

    public static String convertIsbToWav(String isbPath) {
        // String.replace swaps every .isb occurrence, so /a/lesson.isb becomes /a/lesson.wav; a
        // path without .isb is returned unchanged as the target.
        String wavPath = isbPath.replace(".isb", ".wav");
        isaybioYH bio = new isaybioYH();
        // The converter gets the source and target paths, and the derived path is returned without
        // checking whether a file was written.
        bio.YHISBTOWAV(isbPath, wavPath);
        return wavPath;
    }
}
