/*
 * Stand-in for the extended HID native library (not the real library), with simulated devices.
 *
 * Each file in the folder named by the environment variable HID_STUB_DEVICES is one plugged-in
 * device: its name "VVVV_PPPP[anything]" gives the vendor and product id in hex, its lines the
 * serial number, product string and manufacturer string. Creating the file plugs the device in,
 * deleting it unplugs it. Each device is a loopback: an output report written to it comes back
 * as the next input report of that open device. Feature reports are kept per report id.
 * The hid_* functions follow hidapi's documentation, with the types that DllApi declares.
 */
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#define MAX_DATA 64 /* data bytes of one report, after the report id */
#define QUEUE_LEN 32
#define STR_LEN 128 /* a string with its terminating zero fits the wrapper's 512-byte buffer */
#define MAX_DEVICES 64

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

struct hid_device_info_wrapper {
    struct hid_device_info *info;
    wchar_t **properties; /* device id, serial number, product, manufacturer, NULL */
    struct hid_device_info_wrapper *next;
};

struct device {
    char name[256];
    char path[1024];
    unsigned short vid, pid;
    char strings[3][STR_LEN]; /* serial number, product, manufacturer */
};

typedef struct hid_device_ {
    struct device dev;
    int nonblocking;
    unsigned char queue[QUEUE_LEN][MAX_DATA + 1];
    int queue_len[QUEUE_LEN], head, count;
    unsigned char feature[256][MAX_DATA];
    int feature_len[256]; /* with the report id; 0: never sent */
    wchar_t error[256];
    pthread_mutex_t lock;
} hid_device;

typedef void (*connection_state_listener)(unsigned short vendor_id, unsigned short product_id,
                                          wchar_t **properties, int state);

static wchar_t global_error[256];
static int last_error_code;
static connection_state_listener listener;
static volatile int watching;
static pthread_t watcher;
static struct device *known;
static int known_count;

int GetDLLMajorVersion(void) { return 1; }
int GetDLLMinorVersion(void) { return 9; }
int GetDLLRevision(void) { return 2; }
int GetLastErrorCode(void) { return last_error_code; }
int hid_init(void) { return 0; }
int hid_exit(void) { return 0; }

static int fail(hid_device *d, int code, const wchar_t *message)
{
    last_error_code = code;
    wcsncpy(d ? d->error : global_error, message, 255);
    return -1;
}

static const char *folder(void)
{
    const char *f = getenv("HID_STUB_DEVICES");
    return f ? f : ".";
}

static int load_device(const char *name, struct device *d)
{
    unsigned int vid, pid;
    int i;
    FILE *f;
    if (sscanf(name, "%4x_%4x", &vid, &pid) != 2)
        return -1;
    snprintf(d->path, sizeof d->path, "%s/%s", folder(), name);
    if (!(f = fopen(d->path, "r")))
        return -1;
    snprintf(d->name, sizeof d->name, "%s", name);
    d->vid = vid;
    d->pid = pid;
    for (i = 0; i < 3; i++) {
        if (!fgets(d->strings[i], STR_LEN, f))
            d->strings[i][0] = 0;
        d->strings[i][strcspn(d->strings[i], "\r\n")] = 0;
    }
    fclose(f);
    return 0;
}

static int by_name(const void *a, const void *b)
{
    return strcmp(((const struct device *) a)->name, ((const struct device *) b)->name);
}

/* The devices plugged in now, by name; the caller frees the list. */
static struct device *scan(int *count)
{
    struct device *list = malloc(MAX_DEVICES * sizeof *list);
    DIR *dir = opendir(folder());
    struct dirent *entry;
    *count = 0;
    while (dir && *count < MAX_DEVICES && (entry = readdir(dir)))
        if (load_device(entry->d_name, &list[*count]) == 0)
            (*count)++;
    if (dir)
        closedir(dir);
    qsort(list, *count, sizeof *list, by_name);
    return list;
}

static int matches(const struct device *d, unsigned short vid, unsigned short pid)
{
    return (!vid || vid == d->vid) && (!pid || pid == d->pid);
}

static wchar_t *widen(const char *s)
{
    size_t i, n = strlen(s);
    wchar_t *w = malloc((n + 1) * sizeof *w);
    for (i = 0; i <= n; i++)
        w[i] = (unsigned char) s[i];
    return w;
}

static struct hid_device_info *new_info(const struct device *d)
{
    struct hid_device_info *info = calloc(1, sizeof *info);
    info->path = strdup(d->path);
    info->vendor_id = d->vid;
    info->product_id = d->pid;
    info->serial_number = widen(d->strings[0]);
    info->product_string = widen(d->strings[1]);
    info->manufacturer_string = widen(d->strings[2]);
    info->release_number = 0x0100;
    info->usage_page = 0xFF00;
    info->usage = 1;
    return info;
}

static wchar_t **new_properties(const struct device *d)
{
    wchar_t **p = calloc(5, sizeof *p);
    int i;
    p[0] = widen(d->name);
    for (i = 0; i < 3; i++)
        p[i + 1] = widen(d->strings[i]);
    return p;
}

static void free_properties(wchar_t **p)
{
    int i;
    for (i = 0; p && p[i]; i++)
        free(p[i]);
    free(p);
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id)
{
    int count, i;
    struct device *list = scan(&count);
    struct hid_device_info *first = NULL, **tail = &first;
    for (i = 0; i < count; i++)
        if (matches(&list[i], vendor_id, product_id)) {
            *tail = new_info(&list[i]);
            tail = &(*tail)->next;
        }
    free(list);
    return first;
}

void hid_free_enumeration(struct hid_device_info *info)
{
    struct hid_device_info *next;
    for (; info; info = next) {
        next = info->next;
        free(info->path);
        free(info->serial_number);
        free(info->product_string);
        free(info->manufacturer_string);
        free(info);
    }
}

struct hid_device_info_wrapper *enumerateDevices(unsigned short vendor_id, unsigned short product_id)
{
    int count, i;
    struct device *list = scan(&count);
    struct hid_device_info_wrapper *first = NULL, **tail = &first;
    for (i = 0; i < count; i++)
        if (matches(&list[i], vendor_id, product_id)) {
            *tail = calloc(1, sizeof **tail);
            (*tail)->info = new_info(&list[i]);
            (*tail)->properties = new_properties(&list[i]);
            tail = &(*tail)->next;
        }
    free(list);
    return first;
}

void freeEnumerationMemory(struct hid_device_info_wrapper *list)
{
    struct hid_device_info_wrapper *next;
    for (; list; list = next) {
        next = list->next;
        hid_free_enumeration(list->info);
        free_properties(list->properties);
        free(list);
    }
}

hid_device *hid_open_path(const char *path)
{
    const char *slash = strrchr(path, '/');
    hid_device *d = calloc(1, sizeof *d);
    if (load_device(slash ? slash + 1 : path, &d->dev) != 0) {
        free(d);
        fail(NULL, ENODEV, L"No such device");
        return NULL;
    }
    pthread_mutex_init(&d->lock, NULL);
    return d;
}

hid_device *hid_open(unsigned short vendor_id, unsigned short product_id, const wchar_t *serial_number)
{
    int count, i;
    struct device *list = scan(&count);
    hid_device *d = NULL;
    for (i = 0; i < count && !d; i++) {
        wchar_t *serial = widen(list[i].strings[0]);
        if (list[i].vid == vendor_id && list[i].pid == product_id
                && (!serial_number || !wcscmp(serial, serial_number)))
            d = hid_open_path(list[i].path);
        free(serial);
    }
    free(list);
    if (!d)
        fail(NULL, ENODEV, L"No such device");
    return d;
}

void hid_close(hid_device *d)
{
    pthread_mutex_destroy(&d->lock);
    free(d);
}

static int plugged(hid_device *d)
{
    return access(d->dev.path, F_OK) == 0;
}

/* data[0] is the report id; with id 0 only the data bytes after it reach the device. */
int hid_write(hid_device *d, const unsigned char *data, int length)
{
    int skip, slot;
    if (!plugged(d))
        return fail(d, ENODEV, L"Device disconnected");
    if (length < 1 || length - 1 > MAX_DATA)
        return fail(d, EMSGSIZE, L"Report longer than 64 data bytes");
    skip = data[0] == 0;
    pthread_mutex_lock(&d->lock);
    if (d->count == QUEUE_LEN) { /* drop the oldest input report */
        d->head = (d->head + 1) % QUEUE_LEN;
        d->count--;
    }
    slot = (d->head + d->count++) % QUEUE_LEN;
    d->queue_len[slot] = length - skip;
    memcpy(d->queue[slot], data + skip, length - skip);
    pthread_mutex_unlock(&d->lock);
    return length;
}

/* milliseconds: -1 waits until a report comes, 0 does not wait. */
int hid_read_timeout(hid_device *d, unsigned char *data, int length, int milliseconds)
{
    int waited = 0, n = 0;
    pthread_mutex_lock(&d->lock);
    while (d->count == 0 && plugged(d) && (milliseconds < 0 || waited++ < milliseconds)) {
        pthread_mutex_unlock(&d->lock);
        usleep(1000);
        pthread_mutex_lock(&d->lock);
    }
    if (!plugged(d)) {
        n = fail(d, ENODEV, L"Device disconnected");
    } else if (d->count > 0) {
        n = d->queue_len[d->head] < length ? d->queue_len[d->head] : length;
        memcpy(data, d->queue[d->head], n);
        d->head = (d->head + 1) % QUEUE_LEN;
        d->count--;
    }
    pthread_mutex_unlock(&d->lock);
    return n;
}

int hid_read(hid_device *d, unsigned char *data, int length)
{
    return hid_read_timeout(d, data, length, d->nonblocking ? 0 : -1);
}

int hid_set_nonblocking(hid_device *d, int nonblock)
{
    d->nonblocking = nonblock;
    return 0;
}

int hid_send_feature_report(hid_device *d, const unsigned char *data, int length)
{
    if (length < 1 || length - 1 > MAX_DATA)
        return fail(d, EMSGSIZE, L"Feature report longer than 64 data bytes");
    pthread_mutex_lock(&d->lock);
    memcpy(d->feature[data[0]], data + 1, length - 1);
    d->feature_len[data[0]] = length;
    pthread_mutex_unlock(&d->lock);
    return length;
}

/* Returns the bytes read plus one for the report id in data[0]. */
int hid_get_feature_report(hid_device *d, unsigned char *data, int length)
{
    int n;
    if (length < 1 || d->feature_len[data[0]] == 0)
        return fail(d, EINVAL, L"No such feature report");
    pthread_mutex_lock(&d->lock);
    n = d->feature_len[data[0]] - 1 < length - 1 ? d->feature_len[data[0]] - 1 : length - 1;
    memcpy(data + 1, d->feature[data[0]], n);
    pthread_mutex_unlock(&d->lock);
    return n + 1;
}

/* String indexes as USB string descriptors: 1 manufacturer, 2 product, 3 serial number. */
int hid_get_indexed_string(hid_device *d, int index, wchar_t *string, int maxlen)
{
    int i;
    const char *s;
    if (index < 1 || index > 3)
        return fail(d, EINVAL, L"No such string index");
    s = d->dev.strings[3 - index];
    for (i = 0; i + 1 < maxlen && s[i]; i++)
        string[i] = (unsigned char) s[i];
    if (maxlen > 0)
        string[i] = 0;
    return 0;
}

int hid_get_manufacturer_string(hid_device *d, wchar_t *string, int maxlen)
{
    return hid_get_indexed_string(d, 1, string, maxlen);
}

int hid_get_product_string(hid_device *d, wchar_t *string, int maxlen)
{
    return hid_get_indexed_string(d, 2, string, maxlen);
}

int hid_get_serial_number_string(hid_device *d, wchar_t *string, int maxlen)
{
    return hid_get_indexed_string(d, 3, string, maxlen);
}

const wchar_t *hid_error(hid_device *d)
{
    return d ? d->error : global_error;
}

static int contains(const struct device *list, int count, const char *name)
{
    int i;
    for (i = 0; i < count; i++)
        if (!strcmp(list[i].name, name))
            return 1;
    return 0;
}

static void notify(const struct device *d, int state)
{
    wchar_t **properties = new_properties(d);
    listener(d->vid, d->pid, properties, state);
    free_properties(properties);
}

/* Compares the folder with the devices known so far, every 50 ms, and reports each change. */
static void *watch(void *unused)
{
    int count, i;
    struct device *now;
    while (watching) {
        usleep(50000);
        now = scan(&count);
        for (i = 0; i < known_count; i++)
            if (!contains(now, count, known[i].name))
                notify(&known[i], 0);
        for (i = 0; i < count; i++)
            if (!contains(known, known_count, now[i].name))
                notify(&now[i], 1);
        free(known);
        known = now;
        known_count = count;
    }
    free(known);
    return NULL;
}

void SetConnectionStateListener(connection_state_listener l)
{
    listener = l;
    if (!watching) {
        known = scan(&known_count);
        watching = 1;
        pthread_create(&watcher, NULL, watch, NULL);
    }
}

void UnsetConnectionStateListener(void)
{
    if (watching) {
        watching = 0;
        pthread_join(watcher, NULL);
    }
}
