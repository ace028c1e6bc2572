/*
 * Stand-in for the QQ sign-in SDK (not the real SDK): the type of its Qzone sharer.
 */
package com.tencent.connect.share;

public class QzoneShare {
}
