/*
 * pdfe - native part of EditPDF (com.obvovan.mfc.brimgvwr.edit).
 *
 * analyzePdf() finds, for every page of a PDF, the bytes of the page's single
 * JPEG (DCTDecode) image stream and writes their offsets and lengths as one
 * line of JSON. partialCopy() copies such a byte range of the PDF into a page
 * file. The PDF is only ever read. Plain C99, JNI and standard C stdio only;
 * there is no global mutable state, so calls may overlap in several threads.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEPTH	64			/* nesting limit for values and the page tree */
#define MAX_PAGES	100000
#define MAX_FILE	((size_t)1 << 30)	/* larger files are refused */
#define COPY_BUF	32768

enum { V_NONE, V_INT, V_REAL, V_REF, V_NAME, V_STR, V_ARRAY, V_DICT, V_WORD };

/* One parsed PDF value; it stays in the file buffer at [pos, end). */
typedef struct {
	int t;
	size_t pos, end;
	long long num;		/* value of V_INT, object number of V_REF */
} Val;

typedef struct {
	long long num;
	size_t pos;		/* first byte after "N G obj" */
} Obj;

typedef struct {
	const unsigned char *b;
	size_t n;
	Obj *obj;		/* every "N G obj" found, sorted by number, then position */
	size_t nobj;
	unsigned char *seen;	/* page tree objects already visited, per obj[] entry */
	size_t *off, *len;	/* JPEG stream of each page */
	size_t npages, cap;
	int oom;
	char msg[128];		/* why the file is not supported */
} Pdf;

static int is_ws(int c)
{
	return c == 0 || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ';
}

static int is_regular(int c)
{
	return !is_ws(c) && strchr("()<>[]{}/%", c) == NULL;
}

static int is_digit(int c)
{
	return c >= '0' && c <= '9';
}

static int hexval(int c)
{
	if (is_digit(c))
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* Keeps the first reason only and returns 0, so that "return fail(...)" reports failure. */
static int fail(Pdf *p, const char *fmt, ...)
{
	va_list ap;

	if (p->msg[0] == 0) {
		va_start(ap, fmt);
		vsnprintf(p->msg, sizeof p->msg, fmt, ap);
		va_end(ap);
	}
	return 0;
}

/* Skips white space and, if comments is set, comments. */
static size_t skip_ws(const Pdf *p, size_t i, int comments)
{
	while (i < p->n) {
		if (is_ws(p->b[i]))
			i++;
		else if (comments && p->b[i] == '%')
			while (i < p->n && p->b[i] != '\r' && p->b[i] != '\n')
				i++;
		else
			break;
	}
	return i;
}

/* True if the keyword w starts at i and is not followed by a regular character. */
static int word_at(const Pdf *p, size_t i, const char *w)
{
	size_t k = strlen(w);

	return i <= p->n && p->n - i >= k && memcmp(p->b + i, w, k) == 0 &&
		(i + k == p->n || !is_regular(p->b[i + k]));
}

/* Reads an unsigned integer of at most 18 digits; returns the digit count, 0 if none. */
static size_t read_uint(const Pdf *p, size_t i, long long *out)
{
	size_t k = 0;
	long long v = 0;

	while (i + k < p->n && is_digit(p->b[i + k]) && k < 18)
		v = v * 10 + (p->b[i + k++] - '0');
	if (i + k < p->n && is_digit(p->b[i + k]))
		return 0;
	*out = v;
	return k;
}

static size_t done(Val *v, int t, size_t end)
{
	v->t = t;
	v->end = end;
	return end;
}

/* Parses the value at i into v and returns the position after it; v->t is V_NONE on error. */
static size_t parse_val(const Pdf *p, size_t i, Val *v, int depth)
{
	const unsigned char *b = p->b;
	size_t n = p->n, d, j, g0, gd, r;
	long long a, g;
	int lvl;
	Val x;

	i = skip_ws(p, i, 1);
	v->t = V_NONE;
	v->pos = i;
	v->num = 0;
	if (i >= n || depth > MAX_DEPTH)
		return n;
	if (b[i] == '<' && i + 1 < n && b[i + 1] == '<') {
		for (i += 2;;) {
			i = skip_ws(p, i, 1);
			if (i + 1 < n && b[i] == '>' && b[i + 1] == '>')
				return done(v, V_DICT, i + 2);
			i = parse_val(p, i, &x, depth + 1);
			if (x.t != V_NAME)
				return n;
			i = parse_val(p, i, &x, depth + 1);
			if (x.t == V_NONE)
				return n;
		}
	}
	if (b[i] == '[') {
		for (i++;;) {
			i = skip_ws(p, i, 1);
			if (i < n && b[i] == ']')
				return done(v, V_ARRAY, i + 1);
			i = parse_val(p, i, &x, depth + 1);
			if (x.t == V_NONE)
				return n;
		}
	}
	if (b[i] == '(') {
		for (lvl = 0; i < n; i++) {
			if (b[i] == '\\')
				i++;
			else if (b[i] == '(')
				lvl++;
			else if (b[i] == ')' && --lvl == 0)
				return done(v, V_STR, i + 1);
		}
		return n;
	}
	if (b[i] == '<') {
		for (i++; i < n && b[i] != '>'; i++)
			;
		return i < n ? done(v, V_STR, i + 1) : n;
	}
	if (b[i] == '/') {
		for (i++; i < n && is_regular(b[i]); i++)
			;
		return done(v, V_NAME, i);
	}
	if (is_digit(b[i]) || b[i] == '+' || b[i] == '-' || b[i] == '.') {
		j = i + (b[i] == '+' || b[i] == '-');
		a = 0;
		d = read_uint(p, j, &a);
		j += d;
		v->num = b[i] == '-' ? -a : a;
		if (j < n && b[j] == '.') {
			for (j++; j < n && is_digit(b[j]); j++)
				;
			return done(v, V_REAL, j);
		}
		if (d == 0)
			return n;
		/* "N G R" is an indirect reference */
		g0 = skip_ws(p, j, 1);
		gd = is_digit(b[i]) && g0 > j ? read_uint(p, g0, &g) : 0;
		r = skip_ws(p, g0 + gd, 1);
		if (gd && r > g0 + gd && word_at(p, r, "R"))
			return done(v, V_REF, r + 1);
		return done(v, V_INT, j);
	}
	for (; i < n && is_regular(b[i]); i++)
		;
	return i > v->pos ? done(v, V_WORD, i) : n;
}

/* Compares a name value with s, decoding #xx escapes. */
static int name_eq(const Pdf *p, const Val *v, const char *s)
{
	size_t i;
	int c;

	if (v->t != V_NAME)
		return 0;
	for (i = v->pos + 1; i < v->end; s++) {
		c = p->b[i++];
		if (c == '#' && i + 1 < v->end && hexval(p->b[i]) >= 0 && hexval(p->b[i + 1]) >= 0) {
			c = hexval(p->b[i]) * 16 + hexval(p->b[i + 1]);
			i += 2;
		}
		if (*s == 0 || c != (unsigned char)*s)
			return 0;
	}
	return *s == 0;
}

/* Looks key up in the dictionary d. */
static int dict_get(const Pdf *p, const Val *d, const char *key, Val *out)
{
	size_t i;
	Val k;

	if (d->t != V_DICT)
		return 0;
	for (i = d->pos + 2;;) {
		i = parse_val(p, i, &k, 1);
		if (k.t != V_NAME || k.end > d->end)
			return 0;
		i = parse_val(p, i, out, 1);
		if (out->t == V_NONE)
			return 0;
		if (name_eq(p, &k, key))
			return 1;
	}
}

/* Finds the last definition of object num in the file. */
static int find_obj(const Pdf *p, long long num, size_t *idx)
{
	size_t lo = 0, hi = p->nobj, mid;

	while (lo < hi) {
		mid = lo + (hi - lo) / 2;
		if (p->obj[mid].num <= num)
			lo = mid + 1;
		else
			hi = mid;
	}
	if (lo == 0 || p->obj[lo - 1].num != num)
		return 0;
	*idx = lo - 1;
	return 1;
}

/* Replaces an indirect reference by the object's value. */
static int resolve(Pdf *p, Val *v)
{
	int hops;
	size_t k;

	for (hops = 0; v->t == V_REF && hops < 8; hops++) {
		if (!find_obj(p, v->num, &k))
			return fail(p, "object %lld not found (object streams are not supported)", v->num);
		parse_val(p, p->obj[k].pos, v, 0);
	}
	return v->t != V_NONE && v->t != V_REF;
}

/* Start of the stream data if "stream" and an end of line follow i, else 0. */
static size_t stream_data(const Pdf *p, size_t i)
{
	i = skip_ws(p, i, 1);
	if (!word_at(p, i, "stream"))
		return 0;
	i += 6;
	if (i + 1 < p->n && p->b[i] == '\r' && p->b[i + 1] == '\n')
		return i + 2;
	if (i < p->n && (p->b[i] == '\n' || p->b[i] == '\r'))
		return i + 1;
	return 0;
}

/* True if len bytes of stream data from s fit in the file and "endstream" follows them. */
static int stream_ends(const Pdf *p, size_t s, long long len)
{
	return len >= 0 && (unsigned long long)len <= p->n - s &&
		word_at(p, skip_ws(p, s + (size_t)len, 0), "endstream");
}

static int cmp_obj(const void *x, const void *y)
{
	const Obj *a = x, *b = y;

	if (a->num != b->num)
		return a->num < b->num ? -1 : 1;
	return a->pos < b->pos ? -1 : a->pos > b->pos;
}

/* Indexes every "N G obj" in the file, without trusting the xref table. */
static int build_index(Pdf *p)
{
	const unsigned char *b = p->b;
	size_t n = p->n, i = 0, cap = 0, j, s, e;
	long long num;
	Obj *o;
	Val v, len;

	while (i + 3 <= n) {
		if (i == 0 || b[i] != 'o' || !is_ws(b[i - 1]) || !word_at(p, i, "obj")) {
			i++;
			continue;
		}
		for (j = i; j > 0 && i - j < 16 && is_ws(b[j - 1]); j--)
			;
		for (e = j; j > 0 && e - j < 6 && is_digit(b[j - 1]); j--)
			;
		if (j == e || j == 0 || !is_ws(b[j - 1])) {
			i++;
			continue;
		}
		for (s = j; s > 0 && j - s < 16 && is_ws(b[s - 1]); s--)
			;
		for (e = s; s > 0 && e - s < 11 && is_digit(b[s - 1]); s--)
			;
		if (s == e || (s > 0 && is_regular(b[s - 1])) || !read_uint(p, s, &num)) {
			i++;
			continue;
		}
		if (p->nobj == cap) {
			cap = cap ? cap * 2 : 256;
			if (!(o = realloc(p->obj, cap * sizeof *o)))
				return -1;
			p->obj = o;
		}
		p->obj[p->nobj].num = num;
		p->obj[p->nobj++].pos = i + 3;
		e = parse_val(p, i + 3, &v, 0);
		i += 3;
		if (v.t == V_NONE)
			continue;
		i = e;
		if (v.t != V_DICT || !(s = stream_data(p, e)))
			continue;
		/* skip the stream data, so nothing inside it is taken for an object */
		if (dict_get(p, &v, "Length", &len) && len.t == V_INT && stream_ends(p, s, len.num))
			i = s + (size_t)len.num;
		else
			for (i = s; i < n && !word_at(p, i, "endstream"); i++)
				;
	}
	if (p->nobj)
		qsort(p->obj, p->nobj, sizeof *p->obj, cmp_obj);
	return 0;
}

/* Finds /Root: last classic trailer, else last xref stream, else last /Type /Catalog. */
static int find_root(Pdf *p, Val *root)
{
	size_t i, k, xpos = 0, cpos = 0;
	Val t, v, xroot, cat;

	for (i = p->n; i-- > 0;) {
		if (p->b[i] != 't' || !word_at(p, i, "trailer"))
			continue;
		parse_val(p, i + 7, &t, 0);
		if (dict_get(p, &t, "Encrypt", &v))
			return fail(p, "encrypted PDF is not supported");
		if (dict_get(p, &t, "Root", root))
			return 1;
	}
	xroot.t = cat.t = V_NONE;
	for (k = 0; k < p->nobj; k++) {
		parse_val(p, p->obj[k].pos, &t, 0);
		if (!dict_get(p, &t, "Type", &v))
			continue;
		if (name_eq(p, &v, "XRef")) {
			if (dict_get(p, &t, "Encrypt", &v))
				return fail(p, "encrypted PDF is not supported");
			if (p->obj[k].pos >= xpos && dict_get(p, &t, "Root", &v)) {
				xroot = v;
				xpos = p->obj[k].pos;
			}
		} else if (name_eq(p, &v, "Catalog") && p->obj[k].pos >= cpos) {
			cat = t;
			cpos = p->obj[k].pos;
		}
	}
	*root = xroot.t != V_NONE ? xroot : cat;
	return root->t != V_NONE;
}

/* Records the JPEG of a page whose resources are res. */
static int add_page(Pdf *p, Val res)
{
	size_t pg = p->npages + 1, i, s, *no, *nl;
	int count = 0;
	Val xo, k, v, img, sub, f, len;

	if (pg > MAX_PAGES)
		return fail(p, "too many pages");
	if (!resolve(p, &res) || res.t != V_DICT)
		return fail(p, "page %lu has no resources", (unsigned long)pg);
	if (!dict_get(p, &res, "XObject", &xo) || !resolve(p, &xo) || xo.t != V_DICT)
		return fail(p, "page %lu has no image", (unsigned long)pg);
	for (i = xo.pos + 2;;) {
		i = parse_val(p, i, &k, 1);
		if (k.t != V_NAME || k.end > xo.end)
			break;
		i = parse_val(p, i, &v, 1);
		if (!resolve(p, &v))
			return fail(p, "page %lu: bad XObject", (unsigned long)pg);
		if (dict_get(p, &v, "Subtype", &sub) && resolve(p, &sub) && name_eq(p, &sub, "Image")) {
			img = v;
			count++;
		}
	}
	if (count != 1)
		return fail(p, "page %lu has %d images, not one", (unsigned long)pg, count);
	if (!dict_get(p, &img, "Filter", &f) || !resolve(p, &f))
		return fail(p, "page %lu: image is not compressed", (unsigned long)pg);
	if (f.t == V_ARRAY) {
		/* exactly one element, which must be /DCTDecode */
		i = parse_val(p, f.pos + 1, &f, 1);
		if (!resolve(p, &f) || skip_ws(p, i, 1) >= p->n || p->b[skip_ws(p, i, 1)] != ']')
			return fail(p, "page %lu: image filter is not DCTDecode alone", (unsigned long)pg);
	}
	if (!name_eq(p, &f, "DCTDecode"))
		return fail(p, "page %lu: image is not a JPEG (DCTDecode)", (unsigned long)pg);
	if (!dict_get(p, &img, "Length", &len) || !resolve(p, &len) || len.t != V_INT || len.num <= 0)
		return fail(p, "page %lu: bad image stream length", (unsigned long)pg);
	if (!(s = stream_data(p, img.end)) || !stream_ends(p, s, len.num))
		return fail(p, "page %lu: image stream length does not match", (unsigned long)pg);
	if (p->npages == p->cap) {
		p->cap = p->cap ? p->cap * 2 : 64;
		no = realloc(p->off, p->cap * sizeof *no);
		if (no)
			p->off = no;
		nl = realloc(p->len, p->cap * sizeof *nl);
		if (nl)
			p->len = nl;
		if (!no || !nl) {
			p->oom = 1;
			return fail(p, "out of memory");
		}
	}
	p->off[p->npages] = s;
	p->len[p->npages++] = (size_t)len.num;
	return 1;
}

/* Walks the page tree in order; res holds the resources inherited so far. */
static int walk(Pdf *p, Val node, Val res, int depth)
{
	size_t k, i;
	Val v, kids, type;
	int has_type;

	if (depth > MAX_DEPTH)
		return fail(p, "page tree too deep");
	if (node.t == V_REF) {
		if (!find_obj(p, node.num, &k))
			return fail(p, "object %lld not found (object streams are not supported)", node.num);
		if (p->seen[k])
			return fail(p, "page tree has a loop");
		p->seen[k] = 1;
	}
	if (!resolve(p, &node) || node.t != V_DICT)
		return fail(p, "bad page tree node");
	if (dict_get(p, &node, "Resources", &v))
		res = v;
	has_type = dict_get(p, &node, "Type", &type);
	if (has_type && name_eq(p, &type, "Page"))
		return add_page(p, res);
	if (!dict_get(p, &node, "Kids", &kids))
		return has_type && name_eq(p, &type, "Pages") ? 1 : add_page(p, res);
	if (!resolve(p, &kids) || kids.t != V_ARRAY)
		return fail(p, "bad /Kids in page tree");
	for (i = kids.pos + 1;;) {
		i = parse_val(p, i, &v, 1);
		if (v.t == V_NONE || v.end > kids.end)
			return 1;
		if (!walk(p, v, res, depth + 1))
			return 0;
	}
}

/* Returns the page count, 0 if the PDF is not supported (see msg), -1 when out of memory. */
static int find_pages(Pdf *p)
{
	Val root, pages, none;

	if (build_index(p) < 0 || !(p->seen = calloc(p->nobj + 1, 1)))
		return -1;
	if (!find_root(p, &root))
		return fail(p, "no document catalog found");
	if (!resolve(p, &root) || !dict_get(p, &root, "Pages", &pages))
		return fail(p, "no page tree found");
	none.t = V_NONE;
	if (!walk(p, pages, none, 0))
		return p->oom ? -1 : 0;
	if (p->npages == 0)
		return fail(p, "the PDF has no pages");
	return (int)p->npages;
}

/* Reads a whole file: 0 on success, -2 if it cannot be read, 1 if it is too large. */
static int read_file(const char *path, unsigned char **pb, size_t *pn)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b = NULL, *nb;
	size_t cap = 0, n = 0, got;
	int rc = 0;

	if (!f)
		return -2;
	for (;;) {
		if (n == cap) {
			if (cap >= MAX_FILE) {
				rc = 1;
				break;
			}
			cap = cap ? cap * 2 : (size_t)1 << 20;
			if (!(nb = realloc(b, cap))) {
				rc = -2;
				break;
			}
			b = nb;
		}
		got = fread(b + n, 1, cap - n, f);
		n += got;
		if (got == 0)
			break;
	}
	if (ferror(f))
		rc = -2;
	fclose(f);
	*pb = b;
	*pn = n;
	return rc;
}

static void json_str(FILE *f, const char *s)
{
	unsigned char c;

	fputc('"', f);
	for (; *s; s++) {
		c = (unsigned char)*s;
		if (c == '"' || c == '\\')
			fprintf(f, "\\%c", c);
		else if (c < 0x20 || c >= 0x7f)
			fprintf(f, "\\u%04x", c);
		else
			fputc(c, f);
	}
	fputc('"', f);
}

static int write_json(const char *path, const Pdf *p, int pages)
{
	FILE *f = fopen(path, "wb");
	size_t i;

	if (!f)
		return -1;
	if (pages > 0) {
		fputs("{\"success\":true,\"images\":[", f);
		for (i = 0; i < p->npages; i++)
			fprintf(f, "%s{\"offset\":%llu,\"length\":%llu}", i ? "," : "",
				(unsigned long long)p->off[i], (unsigned long long)p->len[i]);
		fputs("]}\n", f);
	} else {
		fputs("{\"success\":false,\"message\":", f);
		json_str(f, p->msg[0] ? p->msg : "not supported");
		fputs("}\n", f);
	}
	i = ferror(f) != 0;
	return (fclose(f) != 0 || i) ? -1 : 0;
}

/* Page count, 0 if not supported or not a PDF, negative if unreadable. */
static int analyze(const char *pdf_path, const char *json_path)
{
	Pdf p;
	unsigned char *buf = NULL;
	size_t i;
	int rc;

	memset(&p, 0, sizeof p);
	rc = read_file(pdf_path, &buf, &p.n);
	p.b = buf;
	if (rc == 1) {
		rc = fail(&p, "file too large");
	} else if (rc == 0) {
		for (i = 0; i < 1024 && i + 5 <= p.n && memcmp(buf + i, "%PDF-", 5) != 0; i++)
			;
		if (i < 1024 && i + 5 <= p.n)
			rc = find_pages(&p);
		else
			rc = fail(&p, "not a PDF");
	}
	if (rc < 0)
		fail(&p, "cannot read the file");
	if (write_json(json_path, &p, rc) != 0 && rc >= 0)
		rc = -4;
	free(buf);
	free(p.obj);
	free(p.seen);
	free(p.off);
	free(p.len);
	return rc;
}

/* Copies len bytes at off of src into dst (created or truncated); 0 on success. */
static int copy_range(const char *dst, const char *src, long long off, long long len)
{
	FILE *in, *out;
	unsigned char buf[COPY_BUF];
	size_t want;
	long end;
	int rc = 0;

	if (off < 0 || len <= 0 || off > LONG_MAX - len || strcmp(dst, src) == 0)
		return 1;
	if (!(in = fopen(src, "rb")))
		return 2;
	if (fseek(in, 0, SEEK_END) != 0 || (end = ftell(in)) < 0 || off + len > end ||
	    fseek(in, (long)off, SEEK_SET) != 0) {
		fclose(in);
		return 3;
	}
	if (!(out = fopen(dst, "wb"))) {
		fclose(in);
		return 4;
	}
	while (len > 0) {
		want = len > COPY_BUF ? COPY_BUF : (size_t)len;
		if (fread(buf, 1, want, in) != want) {
			rc = 5;
			break;
		}
		if (fwrite(buf, 1, want, out) != want) {
			rc = 6;
			break;
		}
		len -= (long long)want;
	}
	fclose(in);
	if (fclose(out) != 0 && rc == 0)
		rc = 6;
	if (rc != 0)
		remove(dst);
	return rc;
}

/* Java string to real UTF-8 (not JNI's modified UTF-8); NULL on failure. */
static char *utf8(JNIEnv *env, jstring s)
{
	const jchar *u;
	jsize len, i;
	unsigned long c;
	char *o;
	size_t k = 0;

	if (s == NULL)
		return NULL;
	len = (*env)->GetStringLength(env, s);
	if (!(u = (*env)->GetStringChars(env, s, NULL)))
		return NULL;
	o = malloc((size_t)len * 3 + 1);
	for (i = 0; o && i < len; i++) {
		c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (c == 0) {
			free(o);
			o = NULL;
		} else if (c < 0x80) {
			o[k++] = (char)c;
		} else if (c < 0x800) {
			o[k++] = (char)(0xC0 | c >> 6);
			o[k++] = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			o[k++] = (char)(0xE0 | c >> 12);
			o[k++] = (char)(0x80 | (c >> 6 & 0x3F));
			o[k++] = (char)(0x80 | (c & 0x3F));
		} else {
			o[k++] = (char)(0xF0 | c >> 18);
			o[k++] = (char)(0x80 | (c >> 12 & 0x3F));
			o[k++] = (char)(0x80 | (c >> 6 & 0x3F));
			o[k++] = (char)(0x80 | (c & 0x3F));
		}
	}
	if (o)
		o[k] = 0;
	(*env)->ReleaseStringChars(env, s, u);
	return o;
}

JNIEXPORT jint JNICALL
Java_com_obvovan_mfc_brimgvwr_edit_EditPDF_analyzePdf(JNIEnv *env, jclass cls,
	jstring pdf, jstring json)
{
	char *p = utf8(env, pdf), *j = utf8(env, json);
	jint rc = p && j ? analyze(p, j) : -1;

	(void)cls;
	free(p);
	free(j);
	return rc;
}

JNIEXPORT jint JNICALL
Java_com_obvovan_mfc_brimgvwr_edit_EditPDF_partialCopy(JNIEnv *env, jclass cls,
	jstring jpeg, jstring pdf, jlong offset, jlong length)
{
	char *j = utf8(env, jpeg), *p = utf8(env, pdf);
	jint rc = j && p ? copy_range(j, p, offset, length) : 1;

	(void)cls;
	free(j);
	free(p);
	return rc;
}
