/*
 * tioengine: the word engine behind TioEngine.
 *
 * Each key stands for one QWERTY column (q a z, w s x, ..., p ; '). A word matches a key sequence
 * when it has the same length and each of its letters lies in the column of the key at the same
 * place. The main dictionary (<folder>orkdict.bin) and the user dictionary
 * (<folder>../../userdict.bin) are plain word lists, one lowercase word a line, best first. The
 * engine is one process-wide instance behind one lock; every call answers safely when nothing is
 * open. Results go back as '\r'-terminated entries in the caller's byte arrays.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_evvivel_inputmethod_tio_TioEngine_##name
#define MAX_ALTS 10
#define MAX_WORD 64

/* Status codes, as TioEngine maps them to its messages. */
enum { ADDED = 0, PRESENT = 2, NOT_ADDED = 3, DELETED = 4, NOT_PRESENT = 5, IN_MAIN = 6, CANNOT_DELETE = 7 };

static const char LOWER[] = "qwertyuiopasdfghjkl;zxcvbnm,.'";
static const char UPPER[] = "QWERTYUIOPASDFGHJKL:ZXCVBNM!-?";
static const char *const COLUMNS[] = { "qaz", "wsx", "edc", "rfv", "tgb", "yhn", "ujm", "ik,", "ol.", "p;'" };

struct list { char **w; int n, cap; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *folder;            /* set by native_set_folder */
static char *user_path;         /* the user dictionary file of the open engine */
static struct list main_dict, user_dict;
static int is_open;

static int is_upper(char c) { return c && strchr(UPPER, c); }
static char to_lower(char c) { return is_upper(c) ? LOWER[strchr(UPPER, c) - UPPER] : c; }
static char to_upper(char c) { const char *p = c ? strchr(LOWER, c) : NULL; return p ? UPPER[p - LOWER] : c; }
static int is_word_char(char c) { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\''; }

/* The column (0-9) of a key character in either case, or -1. */
static int column(char c) {
    c = to_lower(c);
    for (int i = 0; c && i < 10; i++)
        if (strchr(COLUMNS[i], c)) return i;
    return -1;
}

static int push(struct list *l, const char *s) {
    if (l->n == l->cap) {
        int cap = l->cap ? 2 * l->cap : 256;
        char **w = realloc(l->w, cap * sizeof *w);
        if (!w) return 0;
        l->w = w;
        l->cap = cap;
    }
    return (l->w[l->n] = strdup(s)) ? ++l->n : 0;
}

static void clear(struct list *l) {
    while (l->n) free(l->w[--l->n]);
    free(l->w);
    l->w = NULL;
    l->cap = 0;
}

static int find(const struct list *l, const char *s) {
    for (int i = 0; i < l->n; i++)
        if (!strcmp(l->w[i], s)) return i;
    return -1;
}

static int load(struct list *l, const char *path) {
    char line[256];
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (*line && !push(l, line)) break;
    }
    fclose(f);
    return 1;
}

static int save(const struct list *l, const char *path) {
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    for (int i = 0; i < l->n; i++) fprintf(f, "%s\n", l->w[i]);
    return fclose(f) == 0;
}

/* Writes the user dictionary back and drops everything; fails (keeping it all) if it can't write. */
static int close_locked(void) {
    if (!is_open) return 1;
    if (!save(&user_dict, user_path)) return 0;
    clear(&main_dict);
    clear(&user_dict);
    free(user_path);
    user_path = NULL;
    is_open = 0;
    return 1;
}

static char *join(const char *dir, const char *name) {
    size_t n = strlen(dir);
    char *s = malloc(n + strlen(name) + 2);
    if (s) sprintf(s, "%s%s%s", dir, n && dir[n - 1] == '/' ? "" : "/", name);
    return s;
}

/* A copy of a Java string (modified UTF-8) to free, or NULL. */
static char *get_string(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* User words first (the user added them on purpose), then the main dictionary. */
static const char *word_at(int i) { return i < user_dict.n ? user_dict.w[i] : main_dict.w[i - user_dict.n]; }

/* The first longer word that starts with word, or word itself. */
static const char *completion(const char *word) {
    size_t n = strlen(word);
    for (int i = 0; i < user_dict.n + main_dict.n; i++)
        if (strlen(word_at(i)) > n && !strncmp(word_at(i), word, n)) return word_at(i);
    return word;
}

static int matches(const char *word, const char *keys, size_t n) {
    if (strlen(word) != n) return 0;
    for (size_t i = 0; i < n; i++)
        if (column(word[i]) != column(keys[i])) return 0;
    return 1;
}

/* word (at most 255 chars) with the letters under capital keys in capitals. */
static void cased(char *out, const char *word, const char *keys, size_t n) {
    size_t i;
    for (i = 0; word[i] && i < 255; i++)
        out[i] = i < n && is_upper(keys[i]) && word[i] >= 'a' && word[i] <= 'z' ? word[i] - 'a' + 'A' : word[i];
    out[i] = 0;
}

/* An output byte array: entries are added only while they fit. */
struct buf { JNIEnv *env; jbyteArray a; size_t len, cap; char b[1024]; };

static void buf_init(struct buf *b, JNIEnv *env, jbyteArray a) {
    b->env = env;
    b->a = a;
    b->len = 0;
    b->cap = a ? (*env)->GetArrayLength(env, a) : 0;
    if (b->cap > sizeof b->b) b->cap = sizeof b->b;
}

static int fits(const struct buf *b, const char *s) { return b->len + strlen(s) + 1 <= b->cap; }

static void put(struct buf *b, const char *s) {
    size_t n = strlen(s);
    memcpy(b->b + b->len, s, n);
    b->len += n;
    b->b[b->len++] = '\r';
}

static void buf_flush(struct buf *b) {
    if (b->len) (*b->env)->SetByteArrayRegion(b->env, b->a, 0, b->len, (const jbyte *) b->b);
}

/* One alternative in all four buffers, or nothing when it doesn't fit them all. */
static int emit(struct buf *out, const char *alt, const char *ac, const char *con) {
    if (!fits(&out[0], alt) || !fits(&out[1], ac) || !fits(&out[2], con) || !fits(&out[3], con)) return 0;
    put(&out[0], alt);
    put(&out[1], ac);
    put(&out[2], con);
    put(&out[3], con);
    return 1;
}

JNIEXPORT jboolean FN(native_1init)(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(native_1set_1folder)(JNIEnv *env, jobject thiz, jstring path) {
    char *s = get_string(env, path);
    pthread_mutex_lock(&lock);
    free(folder);
    folder = s;
    pthread_mutex_unlock(&lock);
    return s != NULL;
}

/* Loads both dictionaries afresh (files may have been replaced since the last close). */
JNIEXPORT jboolean FN(native_1open)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (close_locked() && folder) {
        char *path = join(folder, "orkdict.bin");
        user_path = join(folder, "../../userdict.bin");
        if (path && user_path && load(&main_dict, path)) {
            load(&user_dict, user_path); /* a missing one is empty, and is written on close */
            is_open = 1;
        } else {
            clear(&main_dict);
            free(user_path);
            user_path = NULL;
        }
        free(path);
    }
    int ok = is_open;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(native_1close)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int ok = close_locked();
    pthread_mutex_unlock(&lock);
    return ok;
}

/*
 * Word mode: the words matching the key sequence, best first, in the typed capitals, each with its
 * completion (none once the word has ended) and "@" as consequence when the sequence means more
 * than one word. Letter mode (moo_complete): the letters of the key's column, the typed one first.
 */
JNIEXPORT jint FN(getSuggestions)(JNIEnv *env, jobject thiz, jstring cur_text, jboolean add_words,
        jboolean non_ru, jboolean is_continuar, jboolean moo_complete, jboolean last_word,
        jbyteArray report_table, jbyteArray report_table_ac, jbyteArray report_table_con,
        jbyteArray report_table_con_ac, jobject status) {
    char *keys = get_string(env, cur_text);
    size_t n = keys ? strlen(keys) : 0;
    int count = 0, ok = n > 0 && n <= MAX_WORD;
    for (size_t i = 0; ok && i < n; i++) ok = column(keys[i]) >= 0;
    struct buf out[4];
    buf_init(&out[0], env, report_table);
    buf_init(&out[1], env, report_table_ac);
    buf_init(&out[2], env, report_table_con);
    buf_init(&out[3], env, report_table_con_ac);

    if (ok && moo_complete) {
        char key = keys[n - 1], letters[4] = { to_lower(key) }, *l = letters + 1;
        for (const char *c = COLUMNS[column(key)]; *c; c++)
            if (*c != letters[0]) *l++ = *c;
        for (int i = 0; i < 3; i++) {
            char letter[2] = { is_upper(key) ? to_upper(letters[i]) : letters[i], 0 };
            count += emit(out, letter, letter, "");
        }
    } else if (ok) {
        pthread_mutex_lock(&lock);
        int found[MAX_ALTS], total = 0;
        for (int i = 0; is_open && i < user_dict.n + main_dict.n && total < MAX_ALTS; i++)
            if (matches(word_at(i), keys, n)) found[total++] = i;
        for (int i = 0; i < total; i++) {
            char alt[256], ac[256];
            const char *word = word_at(found[i]);
            cased(alt, word, keys, n);
            cased(ac, is_continuar ? word : completion(word), keys, n);
            if (!emit(out, alt, ac, total > 1 ? "@" : "")) break;
            count++;
        }
        pthread_mutex_unlock(&lock);
    }
    for (int i = 0; i < 4; i++) buf_flush(&out[i]);
    free(keys);
    return count;
}

/*
 * The next run of letters and apostrophes in *p (apostrophes at its ends dropped), lowercased into
 * word (MAX_WORD + 1 chars); returns its length, which may exceed MAX_WORD, or 0 at the end.
 */
static size_t next_word(const char **p, char *word) {
    for (;;) {
        while (**p && !is_word_char(**p)) ++*p;
        const char *s = *p;
        while (is_word_char(**p)) ++*p;
        const char *e = *p;
        while (s < e && *s == '\'') s++;
        while (e > s && e[-1] == '\'') e--;
        if (s < e || !**p) {
            size_t n = e - s;
            for (size_t i = 0; i < n && i < MAX_WORD; i++) word[i] = s[i] >= 'A' && s[i] <= 'Z' ? s[i] - 'A' + 'a' : s[i];
            word[n < MAX_WORD ? n : MAX_WORD] = 0;
            return n;
        }
    }
}

static int add_locked(const char *word, size_t n) {
    if (!is_open || n > MAX_WORD) return NOT_ADDED;
    if (find(&user_dict, word) >= 0 || find(&main_dict, word) >= 0) return PRESENT;
    return push(&user_dict, word) ? ADDED : NOT_ADDED;
}

/* Adds each word of text; with codes/words given, reports each word and its code. */
static int add_words_of(JNIEnv *env, jstring text, jintArray codes, jbyteArray words) {
    char *s = get_string(env, text), word[MAX_WORD + 1];
    const char *p = s ? s : "";
    int count = 0, max = codes ? (*env)->GetArrayLength(env, codes) : 0;
    size_t n;
    struct buf out;
    buf_init(&out, env, words);
    pthread_mutex_lock(&lock);
    while ((n = next_word(&p, word)) > 0) {
        jint code = add_locked(word, n);
        if (count < max && fits(&out, word)) {
            put(&out, word);
            (*env)->SetIntArrayRegion(env, codes, count++, 1, &code);
        }
    }
    pthread_mutex_unlock(&lock);
    if (count == 0 && s && *s && max > 0 && fits(&out, s)) { /* nothing that is a word */
        jint code = NOT_ADDED;
        put(&out, s);
        (*env)->SetIntArrayRegion(env, codes, count++, 1, &code);
    }
    buf_flush(&out);
    free(s);
    return count;
}

JNIEXPORT jint FN(addWord)(JNIEnv *env, jobject thiz, jstring word, jintArray codeArray, jbyteArray errorWords) {
    return add_words_of(env, word, codeArray, errorWords);
}

JNIEXPORT jint FN(addWord1)(JNIEnv *env, jobject thiz, jstring word) {
    return add_words_of(env, word, NULL, NULL);
}

/* Deletes a user word; the text must hold exactly one word. */
JNIEXPORT jint FN(deleteWord)(JNIEnv *env, jobject thiz, jstring text) {
    char *s = get_string(env, text), word[MAX_WORD + 1], next[MAX_WORD + 1];
    const char *p = s ? s : "";
    size_t n = next_word(&p, word);
    int status = CANNOT_DELETE, i;
    pthread_mutex_lock(&lock);
    if (is_open && n > 0 && n <= MAX_WORD && next_word(&p, next) == 0) {
        if ((i = find(&user_dict, word)) >= 0) {
            free(user_dict.w[i]);
            memmove(&user_dict.w[i], &user_dict.w[i + 1], (--user_dict.n - i) * sizeof *user_dict.w);
            status = DELETED;
        } else {
            status = find(&main_dict, word) >= 0 ? IN_MAIN : NOT_PRESENT;
        }
    }
    pthread_mutex_unlock(&lock);
    free(s);
    return status;
}
