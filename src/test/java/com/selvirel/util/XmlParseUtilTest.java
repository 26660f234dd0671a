/*
 * Writes small XML documents to temporary files and checks the entities XmlParseUtil builds from
 * them. The parsed data covers home data, package lists, course sections, lessons, scores, rank
 * lists, lesson uploads and reading articles. Each parser takes a context and a file path. A
 * missing file, a missing required element or broken XML each give null. The last test checks that
 * SelvirelLog names its caller by class and method.
 */
package com.selvirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvirel.entity.Credentials;
import com.selvirel.entity.ExtensiveItem;
import com.selvirel.entity.HomeData;
import com.selvirel.entity.Quiz;
import com.selvirel.entity.RankEntry;
import com.selvirel.entity.ReadState;
import com.selvirel.entity.Section;
import com.selvirel.entity.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlParseUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call writes a new temporary file in UTF-8, so Chinese text reaches the parsers
     * unchanged, and returns its path.
     */
    private static String file(String xml) throws Exception {
        File f = File.createTempFile("parse", ".xml");
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void headAndHomeData() throws Exception {
        // Only the text before '|' is returned as the avatar path.
        assertEquals("avatar/1.png", XmlParseUtil.parseHead(context, file("<head>avatar/1.png|x</head>")));
        String main = file("<data><daily><enu>Hi</enu><chn>你好</chn><img>d.png</img></daily>"
                + "<courses><course><id>c1</id><name>One</name><img>1.png</img><url>u</url></course></courses></data>");
        // Parsed twice on purpose: the second result must not hold courses appended by the first
        // load.
        XmlParseUtil.parseAllData(context, main);
        HomeData data = XmlParseUtil.parseAllData(context, main);
        assertEquals("你好", data.getDailyChn());
        assertEquals(1, data.getCourses().size()); // a second load does not append again
    }

    @Test
    public void packagesCoursesLessonsAndScores() throws Exception {
        List<ExtensiveItem> packages = XmlParseUtil.parsePackageList(context, file("<r><package><id>root</id><name>root</name><cover>c</cover></package>"
                + "<package><id>p1</id><name>Speak</name><cover>p1.png</cover></package></r>"));
        // The package with id "root" is skipped, leaving only "Speak".
        assertEquals(1, packages.size());
        assertEquals("Speak", packages.get(0).getTitle());

        Section section = XmlParseUtil.parseSpeakPackageItem(context, file("<r><package><id>p1</id><name>Speak</name><intro></intro><cover>c</cover>"
                + "<course><id>c1</id><name>Course one</name></course><course><id>c2</id><name>Course two</name></course></package></r>"));
        // The section takes the package id, and its courses keep document order.
        assertEquals("p1", section.getId());
        assertEquals("Course two", section.getItems().get(1).getCourseName());

        List<RankEntry> lessons = XmlParseUtil.parseLessonList(context, file("<r><lesson><id>L1</id><name>First</name><study><score>77</score></study></lesson>"
                + "<lesson><id>L2</id><name>Second</name></lesson></r>"));
        assertEquals("77", lessons.get(0).getScore());
        // A lesson without a study element has a null score, not an empty string.
        assertNull(lessons.get(1).getScore());

        List<Credentials> scores = XmlParseUtil.parseSpeakLessonItems(context, file("<r><study><lid>L1</lid><spendtime>9</spendtime><score>81</score>"
                + "<pron>80</pron><tone>0</tone><rhythm>82</rhythm><scope>1</scope></study></r>"));
        // Each study element becomes one record, keyed by its lid and carrying its score.
        assertEquals("L1", scores.get(0).getLessonId());
        assertEquals("81", scores.get(0).getScore());
    }

    @Test
    public void rankMarksMyRowOrAddsIt() throws Exception {
        String students = "<student><userid>1</userid><avatar>a.png</avatar><name>Li</name><school>S</school><score>90</score></student>"
                + "<student><userid>2</userid><avatar></avatar><name>Wang</name><school>S</school><score>70</score></student>";
        // My rank 2 with score 70 matches Wang's row. That row is renamed "我" ("me"), and no row
        // is added, so the list stays at two.
        Quiz ranked = XmlParseUtil.parseRank(context, file("<r><lessonid>L1</lessonid><students>2</students><topscore>90</topscore>"
                + "<mymaxrank>2</mymaxrank><mymaxscore>70</mymaxscore>" + students + "</r>"));
        assertEquals("Li", ranked.getQuestions().get(0).getName());
        assertEquals("我", ranked.getQuestions().get(1).getName());
        assertEquals(2, ranked.getQuestions().size());

        // Every score is 90 and my rank is 2, so the row at rank 2 is marked. The first row with
        // my score is not.
        Quiz tied = XmlParseUtil.parseRank(context, file("<r><lessonid>L1</lessonid><students>2</students><topscore>90</topscore>"
                + "<mymaxrank>2</mymaxrank><mymaxscore>90</mymaxscore>" + students.replace("70", "90") + "</r>"));
        assertEquals("Li", tied.getQuestions().get(0).getName());    // the same score, another student
        assertEquals("我", tied.getQuestions().get(1).getName());

        // With an empty rank and score my row is appended as a third entry whose rank reads "暂无名次"
        // ("no rank yet").
        Quiz unranked = XmlParseUtil.parseRank(context, file("<r><lessonid>L1</lessonid><students>2</students><topscore>90</topscore>"
                + "<mymaxrank></mymaxrank><mymaxscore></mymaxscore>" + students + "</r>"));
        Quiz.Question mine = unranked.getQuestions().get(2);
        assertEquals("我", mine.getName());
        assertEquals("暂无名次", mine.getRank());
    }

    @Test
    public void lessonMessageAndReadingArticle() throws Exception {
        // The xmldata text ends in a newline that the parser trims. The isb md5 comes from the
        // attribute, while the isb address sits in a child url element.
        UserProfile lesson = XmlParseUtil.parseLessonUpload(context, file("<r><lessonid>L1</lessonid><userid>u</userid><title>First</title><upload>x</upload>"
                + "<xmldata md5=\"m1\">l/L1.xat\n</xmldata><voicefile md5=\"m2\"><url>l/L1.isb</url></voicefile><lessonfile md5=\"m3\">l/L1.les</lessonfile></r>"));
        assertEquals("First", lesson.getTitle());
        assertEquals("l/L1.xat", lesson.getXatUrl());
        assertEquals("m2", lesson.getIsbMd5());
        assertEquals("l/L1.les", lesson.getLesUrl());

        // The s element's ot text becomes the content title. The p element gives one view for its
        // img and one for its text.
        ReadState state = XmlParseUtil.parseReadXML(context, file("<r><body><metas><title>T</title><description>D</description></metas>"
                + "<textstream><p img=\"1.png\"><s t=\"你好\" st=\"0:01.0\" et=\"0:02.0\"><tt>tt</tt><ot>Hello</ot></s></p></textstream>"
                + "<teachers><teacher id=\"t1\"><gender>male</gender></teacher></teachers></body></r>"));
        assertEquals("Hello", state.getContents().get(0).getTitle());
        assertEquals(2, state.getViews().size()); // the paragraph's image, then its text
    }

    @Test
    public void missingFileOrElementAnswersNull() throws Exception {
        // A missing file gives null rather than an exception.
        assertNull(XmlParseUtil.parseHead(context, "/nonexistent/head.xml"));
        // An upload with only a lesson id lacks the elements the entity needs, so the parser
        // answers null.
        assertNull(XmlParseUtil.parseLessonUpload(context, file("<r><lessonid>L1</lessonid></r>")));
        // Unclosed XML fails to parse and gives null.
        assertNull(XmlParseUtil.parseRank(context, file("<r>not xml")));
    }

    @Test
    public void logLinesNameTheirCaller() {
        // The location drops the "com.selvirel." prefix and is followed by the method name and
        // "(".
        assertTrue(SelvirelLog.getCallerLocation().startsWith("util.XmlParseUtilTest.logLinesNameTheirCaller("));
    }
}
