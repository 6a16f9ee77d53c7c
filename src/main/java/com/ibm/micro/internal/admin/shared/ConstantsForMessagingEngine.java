/*
 * Request-type bytes and property names for admin requests about publications, subscriptions and
 * queues. Each REQ byte goes in the one-byte Type property of an AdminRequest. The codes are
 * grouped with gaps: 0 to 6 for the overall and subscription counters, 10 to 16 for queue
 * management, 20 to 23 for publish/subscribe traffic and 25 to 28 for queue traffic. The values 7
 * to 9, 17 to 19 and 24 are not used here.
 */
package com.ibm.micro.internal.admin.shared;

public interface ConstantsForMessagingEngine
{
    // request types
    static final byte REQ_PUBS_RECEIVED = 0;
    static final byte REQ_PUBS_SENT = 1;
    /**
     * Declared out of numeric order, with 4 and 5 before 2 and 3, so the value and not the
     * position is the code. Any new constant must avoid every value already used here.
     */
    static final byte REQ_BYTES_RECEIVED = 4;
    static final byte REQ_BYTES_SENT = 5;
    static final byte REQ_PSE_SUBSCRIPTIONS = 2;
    static final byte REQ_PSE_RETAINED_MSGS = 3;
    static final byte REQ_PSE_NUM_SUBS = 6;
    static final byte REQ_QUEUE_CREATE = 10;
    static final byte REQ_QUEUE_DELETE = 11;
    static final byte REQ_QUEUES = 12;
    static final byte REQ_QUEUE_CLEAR = 13;
    static final byte REQ_QUEUE_DEPTH = 14;
    static final byte REQ_QUEUE_CONSUMER_COUNT = 15;
    static final byte REQ_QUEUE_EXPIRY_REMAINING = 16;
    static final byte REQ_PUBSUB_PUBS_RECEIVED = 20;
    static final byte REQ_PUBSUB_PUBS_SENT = 21;
    static final byte REQ_PUBSUB_BYTES_RECEIVED = 22;
    static final byte REQ_PUBSUB_BYTES_SENT = 23;
    static final byte REQ_QUEUE_MESSAGES_RECEIVED = 25;
    static final byte REQ_QUEUE_MESSAGES_SENT = 26;
    static final byte REQ_QUEUE_BYTES_RECEIVED = 27;
    static final byte REQ_QUEUE_BYTES_SENT = 28; 
    
    static final String ATT_PUBS_RECEIVED = "PubsRec";
    static final String ATT_PUBS_SENT = "PubsSent";
    static final String ATT_BYTES_RECEIVED = "BytesRec";
    static final String ATT_BYTES_SENT = "BytesSent";
    static final String ATT_PUBSUB_PUBS_RECEIVED = "PubSubPubsRec";
    static final String ATT_PUBSUB_PUBS_SENT = "PubSubPubsSent";
    static final String ATT_PUBSUB_BYTES_RECEIVED = "PubSubBytesRec";
    static final String ATT_PUBSUB_BYTES_SENT = "PubSubBytesSent";
    static final String ATT_QUEUE_MESSAGES_RECEIVED = "QueueMessagesRec";
    static final String ATT_QUEUE_MESSAGES_SENT = "QueueMessagesSent";
    static final String ATT_QUEUE_BYTES_RECEIVED = "QueueBytesRec";
    static final String ATT_QUEUE_BYTES_SENT = "QueueBytesSent";

    
    /**
     * ClientId has the same text as ConstantsForComms.ATT_CLIENT_ID. Below, Name matches
     * ConstantsForCore.ATT_BROKERNAME and MaxMsgSize matches ConstantsForCore.ATT_MAX_MSG_SIZE.
     */
    static final String ATT_CLIENT_ID = "ClientId";
    static final String ATT_TOPIC = "Topic";
    static final String ATT_CONTEXT = "Context";
    static final String ATT_QOS = "QOS";
    static final String ATT_NUM_SUBS = "NumSubs";
    static final String ATT_PAYLOAD = "Payload";
    static final String ATT_NAME = "Name";
    static final String ATT_CURRENT_DEPTH = "CurrentDepth";
    static final String ATT_MAX_DEPTH = "MaxDepth";
    static final String ATT_MAX_MSG_SIZE = "MaxMsgSize";
    static final String ATT_MSG_EXPIRY_DEFAULT = "MsgExpiryDefault";
    static final String ATT_LIFECYCLE = "QueueLifecycle";
    static final String ATT_CREATION_DATETIME = "CreationDateTime";
    static final String ATT_EXPIRY_TIME_REMAINING = "ExpiryTimeRemaining";
    static final String ATT_CONSUMER_COUNT = "ConsumerCount";    
    static final String ATT_FORCE = "Force";
}
