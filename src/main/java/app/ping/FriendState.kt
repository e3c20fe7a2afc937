/*
 * Friend relation state: NONE, OUTGOING, INCOMING or FRIEND.
 */
package app.ping

enum class FriendState { NONE, OUTGOING, INCOMING, FRIEND }
