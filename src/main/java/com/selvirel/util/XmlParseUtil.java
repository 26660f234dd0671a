/*
 * Reads local XML files into the app's entity objects: the home page, package lists and details,
 * lesson lists, rank tables, study records, lesson-upload responses, the header text and article
 * text with translations. Most public methods share one path: reject an empty or missing path,
 * open a FileInputStream, build a DOM with a default DocumentBuilderFactory, hand the root element
 * to a private element parser, and close the stream in finally. Any Exception, including a
 * NullPointerException from an absent element or an empty text node, is logged and turns into a
 * null result, so null means the file could not be read as expected. parseMainDataElement resets
 * and refills the shared HomeData instance. parseReadElement builds views with the caller's
 * Context and registers teacher flags through Content.putFlag, so both have effects beyond their
 * return values.
 */
package com.selvirel.util;

import android.content.Context;
import android.text.TextUtils;

import com.selvirel.entity.Content;
import com.selvirel.entity.Course;
import com.selvirel.entity.CourseBrief;
import com.selvirel.entity.Credentials;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.HomeData;
import com.selvirel.entity.Quiz;
import com.selvirel.entity.RankEntry;
import com.selvirel.entity.ReadState;
import com.selvirel.entity.Section;
import com.selvirel.entity.UserProfile;
import com.selvirel.view.readview.ReadImageView;
import com.selvirel.view.readview.ReadTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Offers only static methods and keeps no mutable state of its own; its one field is the log tag.
 */
public class XmlParseUtil {

    private static final String TAG = "XmlParseUtil";
    /**
     * 读取XML获取头部数据
     * @param context
     * @param filePath
     * @return head
     */
    public static String parseHead(Context context, String filePath) {
        // A null or empty path is rejected before the file system is touched, and null is
        // returned, as for every failure in this method.
        if(TextUtils.isEmpty(filePath)) {
            SelvirelLog.error(TAG, "getHeadXML filePath = null");
            return null;
        }
        File file = new File(filePath);
        // A separate existence check gives its own log message; without it the missing file would
        // surface as a FileNotFoundException caught below, with the same null result.
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getHeadXML path file not exists");
            return null;
        }
        // The stream is declared outside the try block so that finally can close it even when
        // parsing throws halfway.
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(filePath);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element item = document.getDocumentElement();
            // Takes the value of the root element's first child node, which is expected to be
            // text, and keeps what comes before the first '|'. For example, root text "abc|12|x"
            // splits into ["abc", "12", "x"] and "abc" is returned. Text without '|' is returned
            // whole. If the root has no children, or its first child is an element whose value is
            // null, the NullPointerException is caught below and null is returned.
            return item.getChildNodes().item(0).getNodeValue().split("\\|")[0];
        } catch (Exception e) {
            // Parser configuration errors, SAX errors, I/O errors and runtime errors all end up
            // here; the method then falls through to the final return null.
            SelvirelLog.error(TAG, "getHeadXML exception err:" + e);
        } finally {
            // A close failure is only logged, so it never replaces a value already returned from
            // the try block.
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getHeadXML close exception err:" + e);
            }
        }

        return null;
    }

    /**
     * 首页信息XML读取程序
     * @param context
     * @param filePath
     * @return
     */
    public static HomeData parseAllData(Context context, String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            SelvirelLog.error(TAG, "getAllDataXML filePath = null");
            return null;
        }
        File file = new File(filePath);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getAllDataXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(filePath);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            // The whole document tree is in memory here, so the stream is only closed in finally,
            // after the element parser has run.
            Element element = document.getDocumentElement();
            // The returned object is the HomeData obtained from getInstance() inside
            // parseMainDataElement, filled from this file.
            return  parseMainDataElement(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getAllDataXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getAllDataXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * 教材目录
     * @param context
     * @param filePath
     * @return
     */
    public static List<ExtensiveItem> parsePackageList(Context context, String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML filePath = null");
            return null;
        }
        File file = new File(filePath);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            // The input is read once; a second parse of the same file needs a new call, which
            // opens a fresh stream.
            inStream = new FileInputStream(filePath);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element element = document.getDocumentElement();
            // An empty list means the file parsed but held no usable package entries; null only
            // ever signals a failure.
            return parsePackageItems(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getUiLessonResponseXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * Builds one ExtensiveItem for each package element anywhere under the root, because
     * getElementsByTagName searches all descendants, not just direct children.
     */
    private static List<ExtensiveItem> parsePackageItems(Element rootElement) {
        List<ExtensiveItem> items = new ArrayList<ExtensiveItem>();
        //获取id的节点
        NodeList packages = rootElement.getElementsByTagName("package");
        for(int i = 0; i < packages.getLength(); i++) {
            Element sectionElement = (Element)packages.item(i);

            // These lookups are also descendant-wide, so item(0) is the first id, name or cover in
            // document order inside this package.
            NodeList idNodeList = sectionElement.getElementsByTagName("id");
            NodeList titleNodeList = sectionElement.getElementsByTagName("name");
            NodeList imageUrlNodeList = sectionElement.getElementsByTagName("cover");

            ExtensiveItem section = new ExtensiveItem();

            // A missing id element, or one with no text, throws here. The caller catches the
            // exception and returns null for the whole list, not just for this entry.
            Node idTextNode = idNodeList.item(0).getFirstChild();
            String idStr = idTextNode.getNodeValue();

            Node titleTextNode = titleNodeList.item(0).getFirstChild();
            String titleStr = titleTextNode.getNodeValue();

            // Skips the entry whose id or name is literally "root". For example, a package with
            // <id>root</id> adds nothing, and its cover is never read.
            if("root".equals(idStr) || "root".equals(titleStr)) {
                continue;
            }

            section.setId(idStr);
            section.setTitle(titleStr);


            // The cover is read only after the root check, so a root entry without a cover does
            // not stop the list; every other package must have a non-empty cover element.
            Node imageUrlTextNode = imageUrlNodeList.item(0).getFirstChild();
            section.setImageUrl(imageUrlTextNode.getNodeValue());

            // Items keep document order, minus the skipped root entries.
            items.add(section);

        }
        return items;
    }

    /**
     * 每课等第页数据
     * @param context
     * @param path
     * @return
     */
    public static Quiz parseRank(Context context, String path) {
        if(TextUtils.isEmpty(path)) {
            SelvirelLog.error(TAG, "getRankXML filePath = null");
            return null;
        }
        File file = new File(path);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getRankXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element element = document.getDocumentElement();
            // Yields a Quiz whose question list always ends up with a row for the current user,
            // either matched in the list or appended.
            return parseRankElement(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getRankXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getRankXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * 教材课程详情
     * @param context
     * @param path
     * @return
     */
    public static Section parseSpeakPackageItem(Context context, String path) {
        if(TextUtils.isEmpty(path)) {
            SelvirelLog.error(TAG, "getSpreakPackageItemXML filePath = null");
            return null;
        }
        File file = new File(path);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getSpreakPackageItemXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element element = document.getDocumentElement();
            // Yields a Section holding the first package's header fields plus one brief for every
            // course element in the document.
            return parsePackageDetail(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getSpreakCourseItemXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getSpreakCourseItemXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * 课程下面所有课
     * @param context
     * @param path
     * @return
     */
    public static List<RankEntry> parseLessonList(Context context, String path) {
        if(TextUtils.isEmpty(path)) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML filePath = null");
            return null;
        }
        File file = new File(path);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element element = document.getDocumentElement();
            // The lesson ids, names and latest scores come back in document order; an empty list
            // means no lesson elements were found.
            return parseLessons(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getSpreakLessonItemXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getSpreakLessonItemXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * 学习记录列表
     * @param context
     * @param path
     * @return
     */
    public static List<Credentials> parseSpeakLessonItems(Context context, String path) {
        if(TextUtils.isEmpty(path)) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML filePath = null");
            return null;
        }
        File file = new File(path);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML path file not exists");
            return null;
        }
        InputStream inputStream = null;
        try {

            // The study-record parser needs all seven child tags in every record, so one malformed
            // record makes this call return null.
            inputStream = new FileInputStream(path);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inputStream);
            Element element = document.getDocumentElement();
            // Returns the study records in the order the study elements appear.
            return parseStudyRecords(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getSpreakLessonItemXML exception err:" + e);
        } finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getSpreakLessonItemXML close exception err:"+ e);
            }
        }
        return null;
    }

    /**
     * 课程页面信息
     * @param context
     * @param path
     * @return
     */
    public static UserProfile parseLessonUpload(Context context, String path) {
        if(TextUtils.isEmpty(path)) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML filePath = null");
            return null;
        }
        File file = new File(path);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML path file not exists");
            return null;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(inStream);
            Element element = document.getDocumentElement();
            // Any required tag missing from the response makes this return null rather than a
            // partly filled profile.
            return parseLessonUploadElement(element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "getUiLessonResponseXML exception err:" + e);
        } finally {
            try {
                if(inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "getUiLessonResponseXML close exception err:"+ e);
            }
        }
        return null;
    }


    /**
     * 解析提交课程的response的XML
     * @param rootElement
     * @return
     */
    private static UserProfile parseLessonUploadElement(Element rootElement) {

        // Every lookup below takes item(0) and its first child without null checks, so each tag is
        // required and must contain text. Otherwise the exception is caught by the caller and the
        // whole profile is lost.
        UserProfile profile = new UserProfile();
        // These two locals are reused for each tag in turn; only the value read from them is kept.
        Node lessonElement = null;
        Node lessonTextNode = null;
        // Lookups are descendant-wide, so the first lessonid anywhere in the document is used.
        lessonElement = rootElement.getElementsByTagName("lessonid").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        profile.setLessonId(lessonTextNode.getNodeValue());

        lessonElement = rootElement.getElementsByTagName("userid").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        profile.setUploaderId(lessonTextNode.getNodeValue());

        lessonElement = rootElement.getElementsByTagName("title").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        profile.setTitle(lessonTextNode.getNodeValue());

        lessonElement = rootElement.getElementsByTagName("upload").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        profile.setUpload(lessonTextNode.getNodeValue());

        lessonElement = rootElement.getElementsByTagName("xmldata").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        // All newlines inside the URL text are removed, for example "a/b\nc" becomes "a/bc". The
        // md5 comes from the element's attribute and is "" when the attribute is absent.
        profile.setXatUrl(lessonTextNode.getNodeValue().replaceAll("\n", ""));
        profile.setXatMd5(((Element)lessonElement).getAttribute("md5"));

        // Unlike the other two files, the voice file keeps its URL in a nested url child, while
        // its md5 stays on the voicefile element itself.
        Element voiceElement = (Element) rootElement.getElementsByTagName("voicefile").item(0);
        Node field = voiceElement.getElementsByTagName("url").item(0).getFirstChild();
        profile.setIsbUrl(field.getNodeValue().replaceAll("\n", ""));
        profile.setIsbMd5(voiceElement.getAttribute("md5"));


        // The lesson file follows the xmldata layout: URL text directly inside the element and the
        // md5 as an attribute.
        lessonElement = rootElement.getElementsByTagName("lessonfile").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        profile.setLesUrl(lessonTextNode.getNodeValue().replaceAll("\n", ""));
        profile.setLesMd5(((Element)lessonElement).getAttribute("md5"));
        return profile;
    }

    /**
     * 解析每课所有人的等第的XML
     * @param rootElement
     * @return
     */
    private static Quiz parseRankElement(Element rootElement) {

        // The header tags must exist, but the three score and rank tags may be empty. The student
        // rows are then matched against the user's best rank and score.
        Quiz quiz = new Quiz();

        Node lessonElement = null;
        Node lessonTextNode = null;
        lessonElement = rootElement.getElementsByTagName("lessonid").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        quiz.setLessonId(lessonTextNode.getNodeValue());

        // The student count is stored as the raw text, with no numeric parsing.
        lessonElement = rootElement.getElementsByTagName("students").item(0);
        lessonTextNode = lessonElement.getFirstChild();
        quiz.setStudents(lessonTextNode.getNodeValue());

        // An empty topscore element gives "" instead of throwing; the element itself must still be
        // present, or item(0) is null and the call fails.
        lessonElement = rootElement.getElementsByTagName("topscore").item(0);
        boolean hasTopScore = lessonElement.getChildNodes().getLength() > 0;
        quiz.setTopScore(hasTopScore ? lessonElement.getFirstChild().getNodeValue() : "");

        // When mymaxrank is empty, placeholder text is used. It is compared below with row
        // positions such as "1", "2", so a placeholder never matches any row.
        lessonElement = rootElement.getElementsByTagName("mymaxrank").item(0);
        String myMaxRank = lessonElement.getChildNodes().getLength() > 0 ?
                lessonElement.getFirstChild().getNodeValue() : "暂无名次";
        quiz.setMyMaxRank(myMaxRank);

        // An empty mymaxscore likewise gets placeholder text, which becomes the score of the
        // appended user row if no listed row matches.
        lessonElement = rootElement.getElementsByTagName("mymaxscore").item(0);
        String myMaxScore = lessonElement.getChildNodes().getLength() > 0 ?
                lessonElement.getFirstChild().getNodeValue() : "暂无成绩";
        quiz.setMyMaxScore(myMaxScore);

        // Student rows are taken as already sorted; row i gets rank i + 1 rather than a rank read
        // from the XML.
        NodeList studentList = rootElement.getElementsByTagName("student");

        // Tracks whether a listed row was identified as the user's; this decides whether an extra
        // row is appended after the loop.
        boolean me = false;
        for (int i = 0; i < studentList.getLength(); i++) {
            Element itemElement = (Element) studentList.item(i);
            Quiz.Question question = quiz.new Question();

            // Each child element must exist, since item(0) would otherwise be null, but it may be
            // empty; an empty child leaves that field unset.
            Node userNode = itemElement.getElementsByTagName("userid").item(0).getFirstChild();
            if(userNode != null) {
                question.setUserId(userNode.getNodeValue());
            }

            Node imgUrlNode = itemElement.getElementsByTagName("avatar").item(0).getFirstChild();
            if(imgUrlNode != null) {
                question.setAvatar(imgUrlNode.getNodeValue());
            }

            Node nameNode = itemElement.getElementsByTagName("name").item(0).getFirstChild();
            if(nameNode != null) {
                question.setName(nameNode.getNodeValue());
            }

            Node schoolNode = itemElement.getElementsByTagName("school").item(0).getFirstChild();
            if(schoolNode != null) {
                question.setSchool(schoolNode.getNodeValue());
            }

            // A row with an empty score keeps no score and can never be matched as the user's row.
            Node scoreNode = itemElement.getElementsByTagName("score").item(0).getFirstChild();
            if(scoreNode != null) {
                String value = scoreNode.getNodeValue();
                question.setScore(value);
                // For example, with myMaxScore "92" and myMaxRank "3", the third row scoring "92"
                // is renamed and marked as mine. A first row that also scores "92" is not, because
                // its position is 1.
                if(!TextUtils.isEmpty(myMaxScore)) {
                    //同分的可能是别人，名次也相同的那一行才是我
                    boolean isMe = TextUtils.equals(myMaxScore, value)
                            && TextUtils.equals(myMaxRank, String.valueOf(i + 1));
                    if (isMe) {
                        question.setName("我");
                        question.setMine(true);
                        me = true;
                    }
                }
            }

            // The rank is set after the match check, but it uses the same i + 1 the check compared
            // against.
            question.setRank(String.valueOf(i + 1));

            quiz.getQuestions().add(question);
        }

        // When no listed row matched, a row with the user's own rank and score, or their
        // placeholders, is appended at the end. For example, a user ranked 57 in a list of 50
        // students gets a 51st row showing rank 57.
        if(!me) {
            Quiz.Question question = quiz.new Question();
            question.setRank(myMaxRank);
            question.setName("我");
            question.setScore(myMaxScore);
            question.setMine(true);
            quiz.getQuestions().add(question);
        }

        return quiz;
    }

    /**
     * 解析学习记录的XML
     * @param rootElement
     * @return
     */
    private static List<Credentials> parseStudyRecords(Element rootElement) {

        // Produces one Credentials per study element. All seven child tags must be present and
        // non-empty, or the exception discards the whole list.
        List<Credentials> mStudyItems = new ArrayList<Credentials>();

        NodeList itemList = rootElement.getElementsByTagName("study");

        for (int i = 0; i < itemList.getLength(); i++) {
            Element itemElment = (Element)itemList.item(i);

            // The lookups search all descendants, and item(0) takes the first match of each tag in
            // this record.
            NodeList iden = itemElment.getElementsByTagName("lid");
            NodeList spendTime = itemElment.getElementsByTagName("spendtime");
            NodeList score = itemElment.getElementsByTagName("score");
            NodeList pron = itemElment.getElementsByTagName("pron");
            NodeList tone = itemElment.getElementsByTagName("tone");
            NodeList rhythm = itemElment.getElementsByTagName("rhythm");
            NodeList scope = itemElment.getElementsByTagName("scope");

            Credentials item = new Credentials();
            // Every value is stored as the raw text string; none is converted to a number.
            item.setLessonId(iden.item(0).getFirstChild().getNodeValue());
            item.setSpendTime(spendTime.item(0).getFirstChild().getNodeValue());
            item.setScore(score.item(0).getFirstChild().getNodeValue());
            item.setPron(pron.item(0).getFirstChild().getNodeValue());
            item.setTone(tone.item(0).getFirstChild().getNodeValue());
            item.setRhythm(rhythm.item(0).getFirstChild().getNodeValue());
            item.setScope(scope.item(0).getFirstChild().getNodeValue());
            mStudyItems.add(item);
        }
        return mStudyItems;
    }

    /**
     * 课程下面所有课的XML
     * @param rootElement
     * @return
     */
    private static List<RankEntry> parseLessons(Element rootElement) {
        // Produces one RankEntry per lesson element, with its id, its name and the score from its
        // study records.
        List<RankEntry> mItems = new ArrayList<RankEntry>();

        NodeList itemList = rootElement.getElementsByTagName("lesson");
        for (int i = 0; i < itemList.getLength(); i++) {
            Element itemElment = (Element)itemList.item(i);

            NodeList idNodeList = itemElment.getElementsByTagName("id");
            NodeList titleNodeList = itemElment.getElementsByTagName("name");
            // A lesson may contain zero or more study elements; their count decides how many times
            // the score is overwritten below.
            NodeList statisticsNodeList = itemElment.getElementsByTagName("study");

            RankEntry item = new RankEntry();

            Node idTextNode = idNodeList.item(0).getFirstChild();
            String idStr = idTextNode.getNodeValue();
            item.setId(idStr);

            Node titleTextNode = titleNodeList.item(0).getFirstChild();
            String titleStr = titleTextNode.getNodeValue();
            item.setName(titleStr);

            // Each study record overwrites the score, so the last one in document order wins. For
            // example, scores 60 then 85 leave 85, and with no study elements the score stays
            // unset.
            for (int j = 0; j < statisticsNodeList.getLength(); j++) {
                Element scoreElement = (Element) statisticsNodeList.item(j);
                // Each study element must contain a non-empty score child, or the whole list is
                // lost.
                Node scoreNode = scoreElement.getElementsByTagName("score").item(0).getFirstChild();
                item.setScore(scoreNode.getNodeValue());
            }
            mItems.add(item);
        }
        return mItems;
    }

    /**
     * 课程详情XML
     *
     * @param rootElement
     * @return
     */
    private static Section parsePackageDetail(Element rootElement) {
        // The clear() call makes sure the items list starts empty, whatever the Section
        // constructor put into it.
        Section section = new Section();
        section.getItems().clear();

        // The header fields come from the first package element only. The course entries below are
        // searched from the root, not from this element.
        Element detail = (Element) rootElement.getElementsByTagName("package").item(0);

        NodeList idNodeList = detail.getElementsByTagName("id");
        NodeList titleNodeList = detail.getElementsByTagName("name");
        NodeList introNodeList = detail.getElementsByTagName("intro");

        NodeList pathNodeList = detail.getElementsByTagName("cover");

        section.setId(idNodeList.item(0).getFirstChild().getNodeValue());
        section.setTitle(titleNodeList.item(0).getFirstChild().getNodeValue());

        String path = pathNodeList.item(0).getFirstChild().getNodeValue();

        section.setImageUrl(path.contains("http://") ? path : "http://content.example/" + path);

        // The intro element must exist but may be empty; an empty intro leaves the summary unset
        // instead of throwing.
        Node firstChild = introNodeList.item(0).getFirstChild();
        if(firstChild != null)
            section.setSummary(firstChild.getNodeValue());

        // Course lookups scan the whole document, so every course element becomes a CourseBrief,
        // in document order, whether or not it sits inside the package.
        NodeList itemList = rootElement.getElementsByTagName("course");
        for (int i = 0; i < itemList.getLength(); i++) {
            Element itemElment = (Element) itemList.item(i);
            NodeList idNodeItemList = itemElment.getElementsByTagName("id");
            NodeList titleNodeItemList = itemElment.getElementsByTagName("name");

            CourseBrief item = new CourseBrief();
            item.setCourseId(idNodeItemList.item(0).getFirstChild().getNodeValue());
            item.setCourseName(titleNodeItemList.item(0).getFirstChild().getNodeValue());
            section.getItems().add(item);
        }

        return section;
    }

    /**
     * 解析总XML信息
     *
     * @param rootElement
     * @return
     */
    private static HomeData parseMainDataElement(Element rootElement) {

        HomeData.instance = null; // each load starts from empty lists
        // The object filled and returned below is the one getInstance() hands out after the reset,
        // not a private copy.
        HomeData mainDataEntity = HomeData.getInstance();

        Element itemElment = null;
        Node dailyItemNode = null;
        // Only direct children of the root are scanned here, unlike the descendant-wide lookups
        // elsewhere. Whitespace text nodes appear in this list too and match none of the section
        // names.
        NodeList itemNodeList = rootElement.getChildNodes();
        for (int i = 0; i < itemNodeList.getLength(); i++) {
            dailyItemNode = itemNodeList.item(i);
            String itemNodeName = dailyItemNode.getNodeName();
            if(itemNodeName != null) {
                // Inside daily only element children are read, and a tag that repeats overwrites
                // the earlier value with the later one.
                if (itemNodeName.equals("daily")) {
                    //每日一句
                    NodeList dailyList = dailyItemNode.getChildNodes();
                    for (int j = 0; j < dailyList.getLength(); j++) {
                        Node childNode = dailyList.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            if ("enu".equals(childNode.getNodeName())) {
                                // An empty enu, chn or img element has no first child and throws,
                                // which makes the caller discard the whole home data.
                                mainDataEntity.setDailyEnu(childNode.getFirstChild().getNodeValue());
                            } else if ("chn".equals(childNode.getNodeName())) {
                                mainDataEntity.setDailyChn(childNode.getFirstChild().getNodeValue());
                            } else if ("img".equals(childNode.getNodeName())) {
                                String nodeValue = childNode.getFirstChild().getNodeValue();
                                mainDataEntity.setDailyImg(nodeValue);
                            }
                        }
                    }
                } else if (itemNodeName.equals("extensive")) {
                    // Same mapping as daily: known tags go to their setters, and unknown elements
                    // are ignored.
                    NodeList extensiveList = dailyItemNode.getChildNodes();
                    for (int j = 0; j < extensiveList.getLength(); j++) {
                        Node childNode = extensiveList.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            if ("id".equals(childNode.getNodeName())) {
                                mainDataEntity.setExtensiveId(childNode.getFirstChild().getNodeValue());
                            } else if ("title".equals(childNode.getNodeName())) {
                                mainDataEntity.setExtensiveTitle(childNode.getFirstChild().getNodeValue());
                            } else if ("text".equals(childNode.getNodeName())) {
                                mainDataEntity.setExtensiveText(childNode.getFirstChild().getNodeValue());
                            } else if ("img".equals(childNode.getNodeName())) {
                                mainDataEntity.setExtensiveImg(childNode.getFirstChild().getNodeValue());
                            } else if ("url".equals(childNode.getNodeName())) {
                                mainDataEntity.setExtensiveUrl(childNode.getFirstChild().getNodeValue());
                            }
                        }
                    }
                } else if (itemNodeName.equals("courses")) {
                    //拓展内容列表
                    NodeList courseList = dailyItemNode.getChildNodes();
                    // Each course element adds a new Course, so duplicate entries in the XML give
                    // duplicate list items.
                    for (int j = 0; j < courseList.getLength(); j++) {
                        Node courseItemNode = courseList.item(j);
                        if (courseItemNode.getNodeType() == Node.ELEMENT_NODE) {
                            itemElment = (Element) courseItemNode;
                            if ("course".equals(itemElment.getNodeName())) {
                                Course courseItem = new Course();
                                NodeList itemNodeItemList = itemElment.getChildNodes();
                                // Children with other names, including whitespace text nodes named
                                // "#text", match none of the tags and leave the course unchanged.
                                for (int k = 0; k < itemNodeItemList.getLength(); k++) {
                                    Node childNode = itemNodeItemList.item(k);
                                    if (courseItemNode.getNodeType() == Node.ELEMENT_NODE) {
                                        if ("id".equals(childNode.getNodeName())) {
                                            courseItem.setCourseId(childNode.getFirstChild().getNodeValue());
                                        } else if ("name".equals(childNode.getNodeName())) {
                                            courseItem.setCourseName(childNode.getFirstChild().getNodeValue());
                                        } else if ("img".equals(childNode.getNodeName())) {
                                            courseItem.setCourseImg(childNode.getFirstChild().getNodeValue());
                                        } else if ("url".equals(childNode.getNodeName())) {
                                            courseItem.setCourseUrl(childNode.getFirstChild().getNodeValue());
                                        }
                                    }
                                }
                                // The log line shows the course through its toString form.
                                SelvirelLog.debug(TAG, "courseItem:" + courseItem);
                                // Courses are appended in document order to the list that the
                                // reset left empty.
                                mainDataEntity.getCourses().add(courseItem);
                            }
                        }
                    }
                } else if (itemNodeName.equals("packages")) {
                    //顺序内容列表
                    NodeList sequenceList = dailyItemNode.getChildNodes();
                    Node sequenceItemNode;
                    for (int j = 0; j < sequenceList.getLength(); j++) {
                        sequenceItemNode = sequenceList.item(j);
                        if (sequenceItemNode.getNodeType() == Node.ELEMENT_NODE) {
                            itemElment = (Element) sequenceItemNode;
                            // Each package becomes an ExtensiveItem. Here its id is read from an
                            // iden child, whereas parsePackageItems reads an id child.
                            if ("package".equals(itemElment.getNodeName())) {
                                ExtensiveItem sequenceItem = new ExtensiveItem();
                                NodeList itemNodeItemList = itemElment.getChildNodes();
                                for (int k = 0; k < itemNodeItemList.getLength(); k++) {
                                    Node childNode = itemNodeItemList.item(k);
                                    if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                        // The itemElment variable is reused for the child, so
                                        // after the inner loop it no longer points at the package;
                                        // the outer loop assigns it again before using it.
                                        itemElment = (Element)childNode;
                                        if ("iden".equals(itemElment.getNodeName())) {
                                            sequenceItem.setId(itemElment.getFirstChild().getNodeValue());
                                        } else if ("name".equals(itemElment.getNodeName())) {
                                            sequenceItem.setTitle(itemElment.getFirstChild().getNodeValue());
                                        } else if ("img".equals(itemElment.getNodeName())) {
                                            sequenceItem.setImageUrl(itemElment.getFirstChild().getNodeValue());
                                        }
                                    }
                                }
                                // Package items go into the extensive-items list of the shared
                                // entity, in document order.
                                mainDataEntity.getExtensiveItems().add(sequenceItem);
                            }
                        }
                    }
                }
            }
        }
        // The debug line logs the whole entity after all sections are filled.
        SelvirelLog.debug(TAG, "mainDataEntity:" + mainDataEntity);
        return mainDataEntity;
    }

    /**
     * 获取文章XML的正文和翻译部分
     *
     * @param context
     * @param filePath
     * @return
     */
    public static ReadState parseReadXML(Context context, String filePath) {
        // A missing file is logged and gives null, as does any failure while parsing.
        File file = new File(filePath);
        if(!file.exists()) {
            SelvirelLog.error(TAG, "parseReadXML path file not exists");
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            //创建DocumentBuilderFactory对象
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //创建DocumentBuilder对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //获取Document对象
            org.w3c.dom.Document document = builder.parse(in);
            Element element = document.getDocumentElement();
            // The Context is passed on because parseReadElement builds text and image views while
            // parsing.
            return parseReadElement(context, element);
        } catch (Exception e) {
            SelvirelLog.error(TAG, "parseReadXML exception err:" + e);
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                SelvirelLog.error(TAG, "parseReadXML close exception err:"+ e);
            }
        }

        return null;
    }

    /**
     * 获取文章XML的正文和翻译部分
     *
     * @param rootElement
     * @return
     */
    private static ReadState parseReadElement(Context context, Element rootElement) {
        // Fills a ReadState with three things: the title and description, an ordered list of views
        // (one text view per paragraph, preceded by an image view when the paragraph has one), and
        // a flat list of sentence contents. Teacher gender flags are registered as a side effect.
        ReadState state = new ReadState();
        NodeList pList = rootElement.getElementsByTagName("body");
        for (int i = 0; i < pList.getLength(); i++) {
            Element itemElment = (Element)pList.item(i);
            // When several metas elements exist, the last one's title and description overwrite
            // the earlier ones.
            NodeList metas = itemElment.getElementsByTagName("metas");
            for (int j = 0; j < metas.getLength(); j++) {
                Element metaElment = (Element)metas.item(j);
                NodeList titles = metaElment.getElementsByTagName("title");
                NodeList description = metaElment.getElementsByTagName("description");
                state.setTitle(titles.item(0).getFirstChild().getNodeValue());
                state.setDescription(description.item(0).getFirstChild().getNodeValue());
            }

            NodeList textstream = itemElment.getElementsByTagName("textstream");
            for (int j = 0; j < textstream.getLength(); j++) {
                Element textstreamElment = (Element)textstream.item(j);
                NodeList textList = textstreamElment.getElementsByTagName("p");
                for (int k = 0; k < textList.getLength(); k++) {
                    // Each paragraph gets its own buffer and text view. A paragraph without
                    // sentences still adds a view, holding "" or just the line break.
                    StringBuffer buffer = new StringBuffer();
                    ReadTextView view = new ReadTextView(context);
                    Element sElment = (Element) textList.item(k);

                    // An image view is constructed for every paragraph but added only when img is
                    // non-empty. It is added before the paragraph's text view, so the picture
                    // comes before its text.
                    ReadImageView imageView = new ReadImageView(context);
                    String img = sElment.getAttribute("img");
                    // DOM getAttribute returns "" rather than null when the attribute is absent,
                    // so the length test is what filters paragraphs without images.
                    if(img != null && img.length() > 0) {
                        // The attribute value is appended to a fixed base address to form the
                        // image location.
                        imageView.setImageView("http://media.example/extensive/rs/" + img);
                        state.getViews().add(imageView);
                    }


                    // Each s element is one sentence. Its t, st and et attributes become the
                    // translation and the start and end times, each "" when absent.
                    NodeList contentList = sElment.getElementsByTagName("s");
                    for (int l = 0; l < contentList.getLength(); l++) {
                        Content content = new Content();
                        Element itemContent = (Element)contentList.item(l);
                        content.setTranslation(itemContent.getAttribute("t"));
                        content.setStartTime(itemContent.getAttribute("st"));
                        content.setEndTime(itemContent.getAttribute("et"));
                        // The tt and ot children are both required and non-empty. The ot text is
                        // what the paragraph view shows, while the tt text is stored only in the
                        // content.
                        Node textTextNode = itemContent.getElementsByTagName("tt").item(0).getFirstChild();
                        content.setText(textTextNode.getNodeValue());
                        Node dateTextNode = itemContent.getElementsByTagName("ot").item(0).getFirstChild();
                        String nodeValue = dateTextNode.getNodeValue();
                        content.setTitle(nodeValue);
                        state.getContents().add(content);
                        // Each sentence is followed by a space, for example "Hi." and "Bye." give
                        // "Hi. Bye. ".
                        buffer.append(nodeValue + " ");
                    }
                    String s = buffer.toString();
                    // Every paragraph except the last in its textstream ends with CRLF. For
                    // example, three paragraphs give "A \r\n", "B \r\n" and "C ".
                    if(k == textList.getLength() - 1) {
                        view.setData(s);
                    } else {
                        view.setData(s + "\r\n");
                    }
                    state.getViews().add(view);
                }
            }

            // Teacher data changes nothing in the returned state; it is only passed to Content.
            NodeList teachersList = itemElment.getElementsByTagName("teachers");
            for (int j = 0; j < teachersList.getLength(); j++) {
                Element teacherElment = (Element)teachersList.item(j);
                NodeList teacherList = teacherElment.getElementsByTagName("teacher");
                for (int k = 0; k < teacherList.getLength(); k++) {
                    Element teacherItem = (Element) teacherList.item(k);
                    String id = teacherItem.getAttribute("id");
                    // Any gender text other than exactly "male" counts as female. The gender
                    // element must exist and contain text, or the whole read fails.
                    String gender = "male".equals(((Element) teacherItem.getElementsByTagName("gender").item(0)).getFirstChild().getNodeValue()) ?
                            "male":"female";
                    // Registers the flag with Content under the teacher's id attribute, which is
                    // "" when the attribute is absent.
                    Content.putFlag(id, "male".equals(gender));
                }
            }
        }
        // The state is returned only after all body elements are processed, so on an exception the
        // views and contents built so far are dropped.
        return state;

    }
}
