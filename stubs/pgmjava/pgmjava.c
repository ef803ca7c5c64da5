/*
 * Stand-in for the native "pgmjava" library that backbone.pgm binds to, written from the Java
 * declarations and their comments. It is no PGM implementation: each message travels as one UDP
 * datagram (a 4-byte sequence number, then the bytes), process() queues what the receivers'
 * sockets hold, a sequence number that a stream skipped is reported as a NAK failure, and nothing
 * is repaired.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <ctype.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

/* PGMException's error codes. */
#define PGM_ESOCK 1
#define PGM_EMEM 2
#define PGM_EPARSE 4
#define PGM_ECONF 5
#define PGM_ESTATE 9
#define PGM_ENOTINIT 11

#define MAX_PEERS 1024
#define MAX_SOURCES 64
#define MAX_DATAGRAM 65536

static const char *param_names[] = { "PGM_PARAMETER_TTL", "PGM_PARAMETER_WINDOW_SIZE",
                                     "PGM_PARAMETER_NAK_DATA_RETRIES" };
enum { TTL, WINDOW_SIZE, NAK_DATA_RETRIES, NPARAMS };

static const char *string_param_names[] = { "PGM_PARAMETER_TRANSPORT", "PGM_PARAMETER_FILE_1_1_3_SEND",
                                            "PGM_PARAMETER_FILE_1_1_2_LISTEN" };
#define NSTRING_PARAMS 3

static const char *stat_names[] = { "PGM_STATISTIC_MESSAGES_SENT", "PGM_STATISTIC_BYTES_SENT",
                                    "PGM_STATISTIC_MESSAGES_RECEIVED", "PGM_STATISTIC_BYTES_RECEIVED",
                                    "PGM_STATISTIC_NAK_FAILURES" };
enum { MESSAGES_SENT, BYTES_SENT, MESSAGES_RECEIVED, BYTES_RECEIVED, NAK_FAILURES, NSTATS };

/* One queued receiver event, as ReceiverEvent describes it. */
struct event
{
    int type;
    int sqn;
    int length;
    struct event *next;
    char data[];
};

/* A sender that a receiver has heard from, and the sequence number it expects next. */
struct source
{
    struct sockaddr_in addr;
    unsigned next;
};

struct peer
{
    int handle;
    int receiver;
    int fd;
    int destroyed;
    int ignored;
    int params[NPARAMS];
    int stats[NSTATS];
    struct sockaddr_in local;
    struct sockaddr_in dest;
    unsigned sqn;
    struct event *head;
    struct event *tail;
    struct source sources[MAX_SOURCES];
    int nsources;
};

/* The engine's one state, shared by PGMEngine and ServerPGMEngine. Handle 0 is no peer. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static int param_defaults[NPARAMS] = { 1, 256, 3 };
static char *string_defaults[NSTRING_PARAMS];
static struct peer *peers[MAX_PEERS];
static int npeers = 1;

/* Raises a PGMException with its errorCode and message set. */
static void throw_pgm(JNIEnv *env, int code, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass cls = (*env)->FindClass(env, "backbone/pgm/PGMException");
    jobject ex = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, ex, (*env)->GetFieldID(env, cls, "errorCode", "I"), code);
    jclass throwable = (*env)->FindClass(env, "java/lang/Throwable");
    (*env)->SetObjectField(env, ex, (*env)->GetFieldID(env, throwable, "detailMessage", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, message));
    (*env)->Throw(env, ex);
}

/* Reports an engine message through PGMLog.print. */
static void pgm_log(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass cls = (*env)->FindClass(env, "backbone/pgm/PGMLog");
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "print", "(Ljava/lang/String;)V"),
                                 (*env)->NewStringUTF(env, message));
}

/* The index of name in names, or -1. */
static int find(const char **names, int count, const char *name)
{
    int i = count - 1;
    while (i >= 0 && strcmp(names[i], name) != 0)
    {
        i--;
    }
    return i;
}

/* The index of name in names, or -1 with a PGMException raised. */
static int lookup(JNIEnv *env, jstring jname, const char **names, int count, const char *what)
{
    if (jname == NULL)
    {
        throw_pgm(env, PGM_ECONF, "no %s name", what);
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int i = find(names, count, name);
    if (i < 0)
    {
        throw_pgm(env, PGM_ECONF, "unknown %s %s", what, name);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return i;
}

static int check_init(JNIEnv *env)
{
    if (!initialized)
    {
        throw_pgm(env, PGM_ENOTINIT, "PGM is not initialized");
    }
    return initialized;
}

static int handle_of(JNIEnv *env, jobject obj)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "I"));
}

/* The peer of a PGMSender, PGMReceiver or PGMTSI; NULL for none. */
static struct peer *peer_of(JNIEnv *env, jobject obj)
{
    int handle = handle_of(env, obj);
    return (handle > 0 && handle < npeers) ? peers[handle] : NULL;
}

/* The live peer of obj, or NULL with a PGMException raised. */
static struct peer *live_peer(JNIEnv *env, jobject obj)
{
    struct peer *p = peer_of(env, obj);
    if (p == NULL || p->destroyed)
    {
        throw_pgm(env, PGM_ESTATE, "no such peer");
        return NULL;
    }
    return p;
}

/* Creates a peer with the current parameter defaults and stores its handle in obj. */
static struct peer *new_peer(JNIEnv *env, jobject obj, int receiver)
{
    if (npeers >= MAX_PEERS)
    {
        throw_pgm(env, PGM_EMEM, "too many peers");
        return NULL;
    }
    struct peer *p = calloc(1, sizeof *p);
    p->handle = npeers;
    p->receiver = receiver;
    p->fd = -1;
    memcpy(p->params, param_defaults, sizeof p->params);
    peers[npeers++] = p;
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "peer", "I"), p->handle);
    return p;
}

static void push_event(struct peer *p, int type, int sqn, const char *data, int length)
{
    struct event *e = malloc(sizeof *e + length);
    e->type = type;
    e->sqn = sqn;
    e->length = length;
    e->next = NULL;
    memcpy(e->data, data, length);
    if (p->tail != NULL)
    {
        p->tail->next = e;
    }
    else
    {
        p->head = e;
    }
    p->tail = e;
}

static void clear_events(struct peer *p)
{
    while (p->head != NULL)
    {
        struct event *e = p->head;
        p->head = e->next;
        free(e);
    }
    p->tail = NULL;
}

/* Closes the peer's socket; a receiver gets one peer-destroyed event. */
static void destroy_peer(JNIEnv *env, struct peer *p)
{
    if (p->fd >= 0)
    {
        close(p->fd);
    }
    p->fd = -1;
    p->destroyed = 1;
    if (p->receiver)
    {
        push_event(p, 2, 0, NULL, 0);
    }
    pgm_log(env, "peer %d destroyed", p->handle);
}

/* Reads an InetAddress into addr; null is any address. 0 if it is not IPv4. */
static int address_of(JNIEnv *env, jobject inet, struct in_addr *addr)
{
    addr->s_addr = htonl(INADDR_ANY);
    if (inet == NULL)
    {
        return 1;
    }
    jmethodID getAddress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inet), "getAddress", "()[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, inet, getAddress);
    if ((*env)->GetArrayLength(env, bytes) != 4)
    {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, 4, (jbyte *) &addr->s_addr);
    return 1;
}

/* Parses a configuration file: NAME=VALUE lines, # comments. */
static void read_configuration(JNIEnv *env, const char *path)
{
    FILE *file = fopen(path, "r");
    if (file == NULL)
    {
        throw_pgm(env, PGM_ECONF, "can't open %s: %s", path, strerror(errno));
        return;
    }
    char line[1024];
    int number = 0;
    while (fgets(line, sizeof line, file) != NULL && !(*env)->ExceptionCheck(env))
    {
        number++;
        char *name = line;
        while (isspace((unsigned char) *name))
        {
            name++;
        }
        if (*name == '\0' || *name == '#')
        {
            continue;
        }
        char *value = strchr(name, '=');
        if (value == NULL)
        {
            throw_pgm(env, PGM_EPARSE, "%s:%d: no '=' in %s", path, number, name);
            break;
        }
        char *end = value;
        *value++ = '\0';
        while (end > name && isspace((unsigned char) end[-1]))
        {
            *--end = '\0';
        }
        while (isspace((unsigned char) *value))
        {
            value++;
        }
        end = value + strlen(value);
        while (end > value && isspace((unsigned char) end[-1]))
        {
            *--end = '\0';
        }
        int i = find(param_names, NPARAMS, name);
        if (i >= 0)
        {
            long number_value = strtol(value, &end, 10);
            if (*value == '\0' || *end != '\0')
            {
                throw_pgm(env, PGM_EPARSE, "%s:%d: %s is no integer", path, number, value);
                break;
            }
            param_defaults[i] = (int) number_value;
        }
        else if ((i = find(string_param_names, NSTRING_PARAMS, name)) >= 0)
        {
            free(string_defaults[i]);
            string_defaults[i] = strdup(value);
        }
        else
        {
            throw_pgm(env, PGM_ECONF, "%s:%d: unknown parameter %s", path, number, name);
        }
    }
    fclose(file);
}

/* The engine's natives, exported for both PGMEngine and ServerPGMEngine. */
#define ENGINE(ret, name, params, body) \
    JNIEXPORT ret JNICALL Java_backbone_pgm_PGMEngine_##name params body \
    JNIEXPORT ret JNICALL Java_backbone_pgm_ServerPGMEngine_##name params body

ENGINE(void, initDll, (JNIEnv *env, jclass cls),
{
    /* All state is static and starts empty. */
})

ENGINE(void, init, (JNIEnv *env, jclass cls),
{
    pthread_mutex_lock(&lock);
    initialized = 1;
    pthread_mutex_unlock(&lock);
    pgm_log(env, "engine initialized");
})

ENGINE(void, close, (JNIEnv *env, jclass cls),
{
    pthread_mutex_lock(&lock);
    for (int h = 1; h < npeers; h++)
    {
        if (!peers[h]->destroyed)
        {
            destroy_peer(env, peers[h]);
        }
    }
    initialized = 0;
    pthread_mutex_unlock(&lock);
    pgm_log(env, "engine closed");
})

ENGINE(void, setParamDefault, (JNIEnv *env, jclass cls, jstring name, jint value),
{
    pthread_mutex_lock(&lock);
    int i;
    if (check_init(env) && (i = lookup(env, name, param_names, NPARAMS, "parameter")) >= 0)
    {
        param_defaults[i] = value;
    }
    pthread_mutex_unlock(&lock);
})

ENGINE(jint, getParamDefault, (JNIEnv *env, jclass cls, jstring name),
{
    pthread_mutex_lock(&lock);
    int i = lookup(env, name, param_names, NPARAMS, "parameter");
    int value = (i >= 0) ? param_defaults[i] : 0;
    pthread_mutex_unlock(&lock);
    return value;
})

ENGINE(void, setStringParamDefault, (JNIEnv *env, jclass cls, jstring name, jstring value),
{
    pthread_mutex_lock(&lock);
    int i;
    if (check_init(env) && (i = lookup(env, name, string_param_names, NSTRING_PARAMS, "parameter")) >= 0)
    {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        free(string_defaults[i]);
        string_defaults[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    pthread_mutex_unlock(&lock);
})

ENGINE(void, readConfigurationFile, (JNIEnv *env, jclass cls, jstring file),
{
    pthread_mutex_lock(&lock);
    if (check_init(env))
    {
        const char *path = (*env)->GetStringUTFChars(env, file, NULL);
        read_configuration(env, path);
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    pthread_mutex_unlock(&lock);
})

ENGINE(void, process, (JNIEnv *env, jclass cls),
{
    static char datagram[MAX_DATAGRAM];
    pthread_mutex_lock(&lock);
    for (int h = 1; h < npeers; h++)
    {
        struct peer *p = peers[h];
        if (!p->receiver || p->fd < 0 || p->ignored)
        {
            continue;
        }
        struct sockaddr_in from;
        socklen_t fromlen = sizeof from;
        ssize_t n;
        while ((n = recvfrom(p->fd, datagram, sizeof datagram, MSG_DONTWAIT, (struct sockaddr *) &from, &fromlen)) >= 0)
        {
            fromlen = sizeof from;
            if (n < 4)
            {
                /* Not one of ours: too short for a sequence number. */
                continue;
            }
            unsigned sqn = ntohl(*(uint32_t *) datagram);
            int s = 0;
            while (s < p->nsources && (p->sources[s].addr.sin_addr.s_addr != from.sin_addr.s_addr
                                       || p->sources[s].addr.sin_port != from.sin_port))
            {
                s++;
            }
            if (s == p->nsources)
            {
                /* A new sender; when the table is full, the last one is forgotten. */
                s = (s < MAX_SOURCES) ? p->nsources++ : MAX_SOURCES - 1;
                p->sources[s].addr = from;
                p->sources[s].next = 0;
            }
            for (; p->sources[s].next < sqn; p->sources[s].next++)
            {
                push_event(p, 1, p->sources[s].next, NULL, 0);
                p->stats[NAK_FAILURES]++;
            }
            if (sqn == p->sources[s].next)
            {
                push_event(p, 0, sqn, datagram + 4, n - 4);
                p->sources[s].next++;
                p->stats[MESSAGES_RECEIVED]++;
                p->stats[BYTES_RECEIVED] += n - 4;
            }
        }
    }
    pthread_mutex_unlock(&lock);
})

/* Natives that a sender and a receiver share. */
#define PEER(ret, name, params, body) \
    JNIEXPORT ret JNICALL Java_backbone_pgm_PGMSender_##name params body \
    JNIEXPORT ret JNICALL Java_backbone_pgm_PGMReceiver_##name params body

PEER(jint, getStat, (JNIEnv *env, jobject obj, jstring name),
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    int i = (p != NULL) ? lookup(env, name, stat_names, NSTATS, "statistic") : -1;
    int value = (i >= 0) ? p->stats[i] : 0;
    pthread_mutex_unlock(&lock);
    return value;
})

PEER(void, resetStat, (JNIEnv *env, jobject obj, jstring name),
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    int i = (p != NULL) ? lookup(env, name, stat_names, NSTATS, "statistic") : -1;
    if (i >= 0)
    {
        p->stats[i] = 0;
    }
    pthread_mutex_unlock(&lock);
})

PEER(jint, getParam, (JNIEnv *env, jobject obj, jstring name),
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    int i = (p != NULL) ? lookup(env, name, param_names, NPARAMS, "parameter") : -1;
    int value = (i >= 0) ? p->params[i] : 0;
    pthread_mutex_unlock(&lock);
    return value;
})

PEER(void, setParam, (JNIEnv *env, jobject obj, jstring name, jint value),
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    int i = (p != NULL) ? lookup(env, name, param_names, NPARAMS, "parameter") : -1;
    if (i >= 0)
    {
        p->params[i] = value;
    }
    pthread_mutex_unlock(&lock);
})

JNIEXPORT void JNICALL Java_backbone_pgm_PGMSender_createPeer(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    new_peer(env, obj, 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMSender_init(JNIEnv *env, jobject obj, jobject group, jint port,
                                                       jobject interf)
{
    pthread_mutex_lock(&lock);
    struct peer *p = check_init(env) ? live_peer(env, obj) : NULL;
    struct sockaddr_in local = { .sin_family = AF_INET };
    struct sockaddr_in dest = { .sin_family = AF_INET, .sin_port = htons(port) };
    socklen_t len = sizeof local;
    if (p == NULL)
    {
        /* already raised */
    }
    else if (!address_of(env, group, &dest.sin_addr) || !address_of(env, interf, &local.sin_addr))
    {
        throw_pgm(env, PGM_ESOCK, "only IPv4 addresses are supported");
    }
    else
    {
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        unsigned char ttl = p->params[TTL];
        if (fd < 0 || bind(fd, (struct sockaddr *) &local, sizeof local) < 0
            || getsockname(fd, (struct sockaddr *) &p->local, &len) < 0
            || (IN_MULTICAST(ntohl(dest.sin_addr.s_addr))
                && (setsockopt(fd, IPPROTO_IP, IP_MULTICAST_TTL, &ttl, sizeof ttl) < 0
                    || setsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &local.sin_addr, sizeof local.sin_addr) < 0)))
        {
            throw_pgm(env, PGM_ESOCK, "can't open the sender's socket: %s", strerror(errno));
            if (fd >= 0)
            {
                close(fd);
            }
        }
        else
        {
            if (p->fd >= 0)
            {
                close(p->fd);
            }
            p->fd = fd;
            p->dest = dest;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMSender_send(JNIEnv *env, jobject obj, jbyteArray buffer)
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    if (p != NULL && p->fd < 0)
    {
        throw_pgm(env, PGM_ESTATE, "the sender is not initialized");
    }
    else if (p != NULL)
    {
        int length = (*env)->GetArrayLength(env, buffer);
        char *datagram = malloc(4 + length);
        *(uint32_t *) datagram = htonl(p->sqn);
        (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) datagram + 4);
        if (sendto(p->fd, datagram, 4 + length, 0, (struct sockaddr *) &p->dest, sizeof p->dest) < 0)
        {
            throw_pgm(env, PGM_ESOCK, "can't send: %s", strerror(errno));
        }
        else
        {
            p->sqn++;
            p->stats[MESSAGES_SENT]++;
            p->stats[BYTES_SENT] += length;
        }
        free(datagram);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_backbone_pgm_PGMSender_getTSI(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    jobject tsi = NULL;
    if (p != NULL && p->fd < 0)
    {
        throw_pgm(env, PGM_ESTATE, "the sender is not initialized");
    }
    else if (p != NULL)
    {
        jclass cls = (*env)->FindClass(env, "backbone/pgm/PGMTSI");
        tsi = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        (*env)->SetIntField(env, tsi, (*env)->GetFieldID(env, cls, "peer", "I"), p->handle);
    }
    pthread_mutex_unlock(&lock);
    return tsi;
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMSender_destroyPeer(JNIEnv *env, jobject obj)
{
    /* PGMReceiver.close is the same call. */
    pthread_mutex_lock(&lock);
    struct peer *p = peer_of(env, obj);
    if (p != NULL && !p->destroyed)
    {
        destroy_peer(env, p);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_backbone_pgm_PGMTSI_getGSI(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct peer *p = peer_of(env, obj);
    jobject gsi = NULL;
    if (p != NULL)
    {
        jbyteArray bytes = (*env)->NewByteArray(env, 4);
        (*env)->SetByteArrayRegion(env, bytes, 0, 4, (jbyte *) &p->local.sin_addr.s_addr);
        jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
        gsi = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getByAddress", "([B)Ljava/net/InetAddress;"), bytes);
    }
    pthread_mutex_unlock(&lock);
    return gsi;
}

JNIEXPORT jshort JNICALL Java_backbone_pgm_PGMTSI_getSourcePort(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct peer *p = peer_of(env, obj);
    jshort port = (p != NULL) ? (jshort) ntohs(p->local.sin_port) : 0;
    pthread_mutex_unlock(&lock);
    return port;
}

JNIEXPORT jshort JNICALL Java_backbone_pgm_PGMTSI_getDestinationPort(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct peer *p = peer_of(env, obj);
    jshort port = (p != NULL) ? (jshort) ntohs(p->dest.sin_port) : 0;
    pthread_mutex_unlock(&lock);
    return port;
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMReceiver_joinChannel(JNIEnv *env, jobject obj, jobject group, jint port,
                                                                jobject interf)
{
    pthread_mutex_lock(&lock);
    struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons(port) };
    struct ip_mreq membership;
    if (!check_init(env))
    {
        /* already raised */
    }
    else if (!address_of(env, group, &local.sin_addr) || !address_of(env, interf, &membership.imr_interface))
    {
        throw_pgm(env, PGM_ESOCK, "only IPv4 addresses are supported");
    }
    else
    {
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        int on = 1;
        int multicast = IN_MULTICAST(ntohl(local.sin_addr.s_addr));
        membership.imr_multiaddr = local.sin_addr;
        if (multicast)
        {
            local.sin_addr.s_addr = htonl(INADDR_ANY);
        }
        if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on) < 0
            || bind(fd, (struct sockaddr *) &local, sizeof local) < 0
            || (multicast && setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &membership, sizeof membership) < 0))
        {
            throw_pgm(env, PGM_ESOCK, "can't join port %d: %s", port, strerror(errno));
            if (fd >= 0)
            {
                close(fd);
            }
        }
        else
        {
            struct peer *p = new_peer(env, obj, 1);
            if (p != NULL)
            {
                p->fd = fd;
            }
            else
            {
                close(fd);
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMReceiver_getNextEvent(JNIEnv *env, jobject obj, jobject event)
{
    pthread_mutex_lock(&lock);
    struct peer *p = peer_of(env, obj);
    struct event *e = (p != NULL) ? p->head : NULL;
    jclass cls = (*env)->GetObjectClass(env, event);
    /* -1: nothing is queued. */
    (*env)->SetIntField(env, event, (*env)->GetFieldID(env, cls, "type", "I"), (e != NULL) ? e->type : -1);
    if (e != NULL)
    {
        p->head = e->next;
        if (p->head == NULL)
        {
            p->tail = NULL;
        }
        (*env)->SetIntField(env, event, (*env)->GetFieldID(env, cls, "sequenceNumber", "I"), e->sqn);
        (*env)->SetIntField(env, event, (*env)->GetFieldID(env, cls, "length", "I"), e->length);
        if (e->type == 0)
        {
            jfieldID field = (*env)->GetFieldID(env, cls, "buffer", "[B");
            jbyteArray buffer = (*env)->GetObjectField(env, event, field);
            if (buffer == NULL || (*env)->GetArrayLength(env, buffer) < e->length)
            {
                buffer = (*env)->NewByteArray(env, e->length);
                (*env)->SetObjectField(env, event, field, buffer);
            }
            (*env)->SetByteArrayRegion(env, buffer, 0, e->length, (jbyte *) e->data);
        }
        free(e);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMReceiver_ignore(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct peer *p = live_peer(env, obj);
    if (p != NULL)
    {
        p->ignored = 1;
        clear_events(p);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_backbone_pgm_PGMReceiver_close(JNIEnv *env, jobject obj)
{
    Java_backbone_pgm_PGMSender_destroyPeer(env, obj);
}
