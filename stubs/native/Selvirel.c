/*
 * Stand-in for libSelvirel, the native speech scoring engine that com.selvirel.kernel.SelvirelKernel
 * loads with System.loadLibrary("Selvirel"). Plain C, no libm. It measures the recordings it is given
 * (16 kHz, 16-bit mono PCM, little endian) in 10 ms frames: level in dBFS, voicing (level above
 * VOICED_DB) and zero-crossing rate, and scores a learner's recording against the teacher's segment.
 *
 * SelvirelLoadAM(path, appKey)  reads the acoustic model; valid when the file starts with "SELVIREL".
 * SelvirelLoadLM(path, appKey)  reads the lesson's language model; valid when the file is not empty.
 *                               The app key is not checked. Both return "ok: ..." or "error: ...".
 * SelvirelFreeAM/FreeLM()       unload; return "ok: ... freed" or "ok: no ... loaded".
 * SelvirelReadWAV(path)         the whole file, header included; an empty array when unreadable.
 * SelvirelRecSpeaker(pcm, ps)   analysis of headerless PCM; ps is the sentence's words, space separated:
 *     wav=<sec>s,fe=<voiced sec>s/<voiced share of the span from first to last voiced frame>x  f0=<zero-crossing
 *     Hz>Hz,asr=<level dBFS of the voiced frames>dB/<words>,ln=1.0 
 *     <word>[<start s>,<end s>,<level dBFS>,<voiced %>]  f0<5 x Hz>  Am{5 x level+100}    (one line a word)
 *   or "error: ..." when a model is not loaded. Words share the voiced span by their length.
 * SelvirelGetDetails(teacher, student)  compares two such texts (the teacher's may also be the one the
 *   app builds from <w> entries, which carries no measurements):
 *     <total> WB=+0.dd FY=+0.dd JZ=+0.dd ZY=+0.dd YD=+0.dd      (content, pronunciation, rhythm, tone,
 *     <word> WB=+0.dd                                            volume; 100 is written +1.00)
 *   one word line per teacher word, or "error: ..." for an error or an unusable input.
 */
#define _POSIX_C_SOURCE 200809L   /* strdup, strtok_r */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 160           /* 10 ms */
#define VOICED_DB (-45.0)   /* frame level above which a frame counts as voiced */
#define SILENT_DB (-100.0)

static int am_loaded = 0;
static int lm_loaded = 0;

/* 10*log10(x) for x > 0, without libm; SILENT_DB for x <= 0 */
static double db(double x)
{
	double e = 0, y, y2, t, s = 0;
	int k;
	if (x <= 1e-10)
		return SILENT_DB;
	while (x >= 2) { x /= 2; e += 1; }
	while (x < 1) { x *= 2; e -= 1; }
	y = (x - 1) / (x + 1); y2 = y * y; t = y;
	for (k = 1; k < 25; k += 2) { s += t / k; t *= y2; }
	return 10.0 * (e * 0.30102999566398120 + 2.0 * s * 0.43429448190325182);
}

static int clip100(double v)
{
	return v <= 0 ? 0 : v >= 100 ? 100 : (int)(v + 0.5);
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

/* a heap copy of a Java string ("" for null) */
static char *dup_string(JNIEnv *env, jstring js)
{
	const char *c;
	char *r;
	if (js == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, js, NULL);
	if (c == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return r;
}

/* a whole file; *len = -1 when it cannot be read */
static char *read_file(JNIEnv *env, jstring jpath, long *len)
{
	char *path = dup_string(env, jpath), *buf = NULL;
	FILE *f = path ? fopen(path, "rb") : NULL;
	*len = -1;
	if (f != NULL) {
		if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
				&& (buf = malloc(*len + 1)) != NULL && fread(buf, 1, *len, f) == (size_t)*len)
			buf[*len] = 0;
		else {
			free(buf);
			buf = NULL;
			*len = -1;
		}
		fclose(f);
	}
	free(path);
	return buf;
}

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelLoadAM(JNIEnv *env, jobject self,
		jstring path, jstring appKey)
{
	char msg[64];
	long len;
	char *data = read_file(env, path, &len);
	am_loaded = data != NULL && len >= 8 && memcmp(data, "SELVIREL", 8) == 0;
	free(data);
	if (len < 0)
		return str(env, "error: cannot read acoustic model");
	if (!am_loaded)
		return str(env, "error: not a Selvirel acoustic model");
	snprintf(msg, sizeof msg, "ok: acoustic model loaded, %ld bytes", len);
	return str(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelLoadLM(JNIEnv *env, jobject self,
		jstring path, jstring appKey)
{
	char msg[64];
	long len;
	free(read_file(env, path, &len));
	lm_loaded = len > 0;
	if (len < 0)
		return str(env, "error: cannot read language model");
	if (!lm_loaded)
		return str(env, "error: empty language model");
	snprintf(msg, sizeof msg, "ok: language model loaded, %ld bytes", len);
	return str(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelFreeAM(JNIEnv *env, jobject self)
{
	int was = am_loaded;
	am_loaded = 0;
	return str(env, was ? "ok: acoustic model freed" : "ok: no acoustic model loaded");
}

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelFreeLM(JNIEnv *env, jobject self)
{
	int was = lm_loaded;
	lm_loaded = 0;
	return str(env, was ? "ok: language model freed" : "ok: no language model loaded");
}

JNIEXPORT jbyteArray JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelReadWAV(JNIEnv *env, jobject self,
		jstring path)
{
	long len;
	char *data = read_file(env, path, &len);
	jbyteArray r = (*env)->NewByteArray(env, len > 0 ? (jsize)len : 0);
	if (r != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, r, 0, (jsize)len, (const jbyte *)data);
	free(data);
	return r;
}

/* frame measures over frames [from, to): voiced count, mean power and crossings of the voiced frames */
struct span { int frames, voiced; double power, zc; };

static struct span measure(const double *pw, const int *zc, int from, int to)
{
	struct span s = { 0, 0, 0, 0 };
	int i;
	for (i = from; i < to; i++) {
		s.frames++;
		if (db(pw[i]) > VOICED_DB) {
			s.voiced++;
			s.power += pw[i];
			s.zc += zc[i];
		}
	}
	if (s.voiced > 0) {
		s.power /= s.voiced;
		s.zc /= s.voiced;
	}
	return s;
}

static double level(struct span s) { return s.voiced ? db(s.power) : SILENT_DB; }
static int hz(struct span s) { return (int)(s.zc * RATE / (2.0 * FRAME) + 0.5); }

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelRecSpeaker(JNIEnv *env, jobject self,
		jbyteArray data, jstring ps)
{
	jsize bytes;
	jbyte *b;
	int n, nf, i, k, v0, v1, nw = 0, chars = 0, done = 0;
	double *pw;
	int *zc;
	char *words, *w, *rest, *out, *p;
	const char *word[256];
	size_t size;
	struct span all, sp;
	jstring r;

	if (!am_loaded)
		return str(env, "error: acoustic model not loaded");
	if (!lm_loaded)
		return str(env, "error: language model not loaded");
	if (data == NULL)
		return str(env, "error: no audio");
	bytes = (*env)->GetArrayLength(env, data);
	n = bytes / 2;
	nf = (n + FRAME - 1) / FRAME;
	pw = calloc(nf + 1, sizeof *pw);
	zc = calloc(nf + 1, sizeof *zc);
	b = (*env)->GetByteArrayElements(env, data, NULL);
	words = dup_string(env, ps);
	if (pw == NULL || zc == NULL || b == NULL || words == NULL) {
		if (b != NULL)
			(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
		free(pw); free(zc); free(words);
		return str(env, "error: out of memory");
	}
	/* 16-bit little endian samples: mean power (relative to full scale) and zero crossings a frame */
	for (i = 0; i < n; i++) {
		int s = (short)((unsigned char)b[2 * i] | ((unsigned char)b[2 * i + 1] << 8));
		int prev = i % FRAME ? (short)((unsigned char)b[2 * i - 2] | ((unsigned char)b[2 * i - 1] << 8)) : s;
		pw[i / FRAME] += (double)s * s / (32768.0 * 32768.0);
		if ((s < 0) != (prev < 0))
			zc[i / FRAME]++;
	}
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	for (i = 0; i < nf; i++)
		pw[i] /= (i == nf - 1 && n % FRAME) ? n % FRAME : FRAME;

	/* the voiced span: first to last voiced frame (all frames when nothing is voiced) */
	for (v0 = 0; v0 < nf && db(pw[v0]) <= VOICED_DB; v0++)
		;
	for (v1 = nf; v1 > v0 && db(pw[v1 - 1]) <= VOICED_DB; v1--)
		;
	if (v0 == nf) {
		v0 = 0;
		v1 = nf;
	}
	for (w = strtok_r(words, " \t\r\n", &rest); w != NULL && nw < 256; w = strtok_r(NULL, " \t\r\n", &rest)) {
		word[nw++] = w;
		chars += (int)strlen(w);
	}
	if (nw == 0) {
		word[nw++] = "*";
		chars = 1;
	}

	size = 200 + (size_t)nw * 220 + (size_t)chars;
	out = malloc(size);
	if (out == NULL) {
		free(pw); free(zc); free(words);
		return str(env, "error: out of memory");
	}
	all = measure(pw, zc, 0, nf);
	p = out + snprintf(out, size, "wav=%.3fs,fe=%.3fs/%.3fx  f0=%dHz,asr=%.1fdB/%d,ln=1.0 \n",
			(double)n / RATE, all.voiced * 0.01, v1 > v0 ? (double)all.voiced / (v1 - v0) : 0.0, hz(all), level(all), nw);
	/* each word gets a share of the voiced span by its length, measured in five parts */
	for (k = 0; k < nw; k++) {
		int f0 = v0 + (int)((long)(v1 - v0) * done / chars), f1;
		done += (int)strlen(word[k]);
		f1 = v0 + (int)((long)(v1 - v0) * done / chars);
		sp = measure(pw, zc, f0, f1);
		p += snprintf(p, out + size - p, "%s[%.2f,%.2f,%.1f,%d]  f0<", word[k], f0 * 0.01, f1 * 0.01,
				level(sp), sp.frames ? sp.voiced * 100 / sp.frames : 0);
		for (i = 0; i < 5; i++)
			p += snprintf(p, out + size - p, i ? ",%d" : "%d",
					hz(measure(pw, zc, f0 + (f1 - f0) * i / 5, f0 + (f1 - f0) * (i + 1) / 5)));
		p += snprintf(p, out + size - p, ">  Am{");
		for (i = 0; i < 5; i++) {
			int a = f0 + (f1 - f0) * i / 5, e = f0 + (f1 - f0) * (i + 1) / 5, j;
			double sum = 0;
			for (j = a; j < e; j++)
				sum += pw[j];
			p += snprintf(p, out + size - p, i ? ",%d" : "%d", clip100(db(e > a ? sum / (e - a) : 0) + 100));
		}
		p += snprintf(p, out + size - p, "}\n");
	}
	r = str(env, out);
	free(out); free(pw); free(zc); free(words);
	return r;
}

/* one analysis text: its first line's values and one entry a word line */
struct analysis {
	double wav, fe, continuity, f0, level;
	int measured;         /* made by SelvirelRecSpeaker (has levels), not built from <w> entries */
	int nw;
	char **name;
	double *wlevel, *wvoiced;
};

static double field(const char *line, const char *key)
{
	const char *at = strstr(line, key);
	return at ? atof(at + strlen(key)) : 0;
}

/* parses text in place; 0 when it has no first line with "wav=" */
static int parse(char *text, struct analysis *a)
{
	char *line = text, *next, *f;
	int lines = 1, i;
	for (f = text; *f; f++)
		lines += *f == '\n';
	memset(a, 0, sizeof *a);
	a->name = calloc(lines, sizeof *a->name);
	a->wlevel = calloc(lines, sizeof *a->wlevel);
	a->wvoiced = calloc(lines, sizeof *a->wvoiced);
	if (a->name == NULL || a->wlevel == NULL || a->wvoiced == NULL)
		return 0;
	next = strchr(line, '\n');
	if (next)
		*next++ = 0;
	if (strstr(line, "wav=") == NULL)
		return 0;
	a->wav = field(line, "wav=");
	a->measured = strstr(line, "dB/") != NULL;
	if (a->measured) {
		a->fe = field(line, "fe=");
		a->continuity = field(line, "s/");
		a->f0 = field(line, "f0=");
		a->level = field(line, "asr=");
	}
	for (line = next; line != NULL; line = next) {
		next = strchr(line, '\n');
		if (next)
			*next++ = 0;
		f = strchr(line, '[');
		if (f == NULL)
			continue;
		*f++ = 0;
		while (*line == ' ' || *line == '\t')
			line++;
		a->name[a->nw] = line;
		for (i = 0; i < 2 && f != NULL; i++)    /* skip start and end */
			if ((f = strchr(f, ',')) != NULL)
				f++;
		if (f != NULL) {
			a->wlevel[a->nw] = atof(f);
			if ((f = strchr(f, ',')) != NULL)
				a->wvoiced[a->nw] = atof(f + 1);
		}
		a->nw++;
	}
	return 1;
}

static void release(struct analysis *a)
{
	free(a->name); free(a->wlevel); free(a->wvoiced);
}

/* 0..100 for a level in dBFS: against the teacher's when known (6 dB free), else absolute -50..-20 */
static double level_score(double student, double teacher, int known)
{
	double d;
	if (student <= SILENT_DB + 1)
		return 0;
	if (!known)
		return clip100((student + 50) * 100 / 30);
	d = student > teacher ? student - teacher : teacher - student;
	return clip100(100 - 2 * (d > 6 ? d - 6 : 0));
}

static double ratio(double x, double y)
{
	return x <= 0 || y <= 0 ? 0 : x < y ? x / y : y / x;
}

static int put_tag(char *p, size_t room, const char *tag, int v, const char *end)
{
	return v >= 100 ? snprintf(p, room, "%s=+1.00%s", tag, end) : snprintf(p, room, "%s=+0.%02d%s", tag, v, end);
}

JNIEXPORT jstring JNICALL Java_com_selvirel_kernel_SelvirelKernel_SelvirelGetDetails(JNIEnv *env, jobject self,
		jstring teacherText, jstring studentText)
{
	char *t = dup_string(env, teacherText), *s = dup_string(env, studentText), *out = NULL, *p;
	const char *err = NULL;
	struct analysis ta, sa;
	int i, ok_t, ok_s, spoken = 0, wb, fy, jz, zy, yd, total, nt;
	double ref, sum = 0, *wscore = NULL;
	size_t size;
	jstring r;

	if (t == NULL || s == NULL) {
		free(t); free(s);
		return str(env, "error: out of memory");
	}
	if ((p = strstr(t, "error:")) != NULL || (p = strstr(s, "error:")) != NULL) {
		r = str(env, p);    /* hand the first error on */
		free(t); free(s);
		return r;
	}
	ok_t = parse(t, &ta);
	ok_s = parse(s, &sa);
	if (!ok_t)
		err = "error: no teacher analysis";
	else if (!ok_s || !sa.measured || sa.nw == 0)
		err = "error: no student analysis";
	ref = ta.measured && ta.fe > 0.05 ? ta.fe : ta.wav;
	if (err == NULL && ref <= 0)
		err = "error: empty teacher segment";
	nt = ta.nw ? ta.nw : sa.nw;
	if (err == NULL) {
		size = 128;
		for (i = 0; i < nt; i++)
			size += strlen(ta.nw ? ta.name[i] : sa.name[i]) + 16;
		out = malloc(size);
		wscore = calloc(nt, sizeof *wscore);
		if (out == NULL || wscore == NULL)
			err = "error: out of memory";
	}
	if (err != NULL) {
		r = str(env, err);
		release(&ta); release(&sa); free(out); free(wscore); free(t); free(s);
		return r;
	}

	/* per word: the student's voicing in the matching part, weighted by its level */
	for (i = 0; i < nt; i++) {
		int j = (int)((long)i * sa.nw / nt);
		int known = ta.measured && ta.nw == nt && ta.wlevel[i] > SILENT_DB + 1;
		wscore[i] = sa.wvoiced[j] * level_score(sa.wlevel[j], known ? ta.wlevel[i] : ta.level, known || ta.measured) / 100;
		sum += wscore[i];
		spoken += sa.wvoiced[j] >= 30;
	}
	wb = clip100(100.0 * spoken / nt);                         /* content: words spoken */
	fy = clip100(sum / nt);                                    /* pronunciation: mean word score */
	jz = clip100(100 * ratio(sa.fe, ref));                     /* rhythm: speech length against the teacher's */
	zy = ta.measured && ta.f0 > 0                              /* tone: crossing rate against the teacher's, */
			? clip100(100 * ratio(sa.f0, ta.f0))               /* else voicing continuity */
			: clip100(100 * sa.continuity);
	if (sa.fe <= 0)
		zy = 0;
	yd = sa.fe > 0 ? clip100(level_score(sa.level, ta.level, ta.measured)) : 0;   /* volume */
	total = clip100(0.35 * fy + 0.25 * jz + 0.2 * wb + 0.1 * zy + 0.1 * yd);

	p = out + snprintf(out, size, "%d ", total);
	p += put_tag(p, out + size - p, "WB", wb, " ");
	p += put_tag(p, out + size - p, "FY", fy, " ");
	p += put_tag(p, out + size - p, "JZ", jz, " ");
	p += put_tag(p, out + size - p, "ZY", zy, " ");
	p += put_tag(p, out + size - p, "YD", yd, "");
	for (i = 0; i < nt; i++) {
		p += snprintf(p, out + size - p, "\n%s ", ta.nw ? ta.name[i] : sa.name[i]);
		p += put_tag(p, out + size - p, "WB", clip100(wscore[i]), "");
	}
	r = str(env, out);
	release(&ta); release(&sa); free(out); free(wscore); free(t); free(s);
	return r;
}
