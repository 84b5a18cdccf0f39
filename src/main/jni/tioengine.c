/* tioengine: the word engine behind TioEngine (filled by the word engine work). */
#include <jni.h>
