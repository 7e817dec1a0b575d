/*
 * Holds a protobuf-lite message with three optional fields: an int32 (field 1), a fixed64 (field
 * 2) and a string (field 3). All message work goes through dynamicMethod, which the protobuf-lite
 * runtime calls with a MethodToInvoke to get the default instance, a parser, a builder or a new
 * instance, to merge another message in, or to read fields from a stream. The bits in d record
 * which fields were actually set, so a field left at its default can be told apart from one never
 * written. The single default instance h is shared by the parser, the builder and the static
 * accessor.
 */
package com.google.firebase.remoteconfig.m;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends
        GeneratedMessageLite<l, l.a> implements
        m {

    /**
     * Shared default instance, built once in the static block below; the parser and builder both
     * take it as their prototype.
     */
    private static final l h;

    /**
     * Volatile so the double-checked lazy creation in GET_PARSER publishes a fully built parser to
     * every thread.
     */
    private static volatile Parser<l> i_3;

    static {
        h = new l();
        h.e();
    }

    // Presence bits of the three optional fields
    private int d;
    private long f;
    private String g;
    private int e;

    /**
     * The string starts empty rather than null, and its presence bit starts clear; bit 4 of d, not
     * the value, tells whether it was set.
     */
    private l() {
        g = "";
    }

    public static Parser<l> l() {
        return h.c();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case GET_DEFAULT_INSTANCE: {
                return h;
            }
            case IS_INITIALIZED: {
                return h;
            }
            // Each field is taken field by field from the other message, passing both presence
            // flags so the visitor can choose which value wins.
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                l other = (l) arg1;
                e = visitor.visitInt(
                        j(), e,
                        other.j(), other.e);
                f = visitor.visitLong(
                        h(), f,
                        other.h(), other.f);
                g = visitor.visitString(
                        i(), g,
                        other.i(), other.g);
                // Presence bits are OR-ed only for MergeFromVisitor.a, so after a merge a field
                // counts as set if it was set in either message.
                if (visitor == MergeFromVisitor.a) {
                    d |= other.d;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads tags until a zero tag or an unparseable unknown field; each known tag sets
                // its presence bit and stores its value, and a repeated tag simply overwrites the
                // earlier value.
                while (!done) {
                    try {
                        int tag = input.q();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tags follow the protobuf wire format, field number shifted left by
                            // three OR-ed with the wire type: 1<<3|0 = 8 for the varint field,
                            // 2<<3|1 = 17 for the 64-bit field, 3<<3|2 = 26 for the
                            // length-delimited string.
                            case 8: {
                                d |= 1;
                                e = input.g();
                                break;
                            }
                            case 17: {
                                d |= 2;
                                f = input.f();
                                break;
                            }
                            case 26: {
                                // The string is read before bit 4 is set, so a read that throws
                                // leaves the field marked unset.
                                String s = input.o();
                                d |= 4;
                                g = s;
                                break;
                            }
                            default: {
                                // Unknown tags are kept by parseUnknownField; when it returns
                                // false the loop stops instead of failing.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {

                    }
                }
                return h;
            case GET_PARSER:
                if (i_3 == null) {
                    synchronized (l.class) {
                        if (i_3 == null) {
                            i_3 = new DefaultInstanceBasedParser<l>(
                                    h);
                        }
                    }
                }
                return i_3;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new l.a();
            case NEW_MUTABLE_INSTANCE:
                return new l();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Whether the fixed64 field (tag 2) is set.
     */
    public boolean h() {
        // Example: with d = 5 (bits 1 and 4), j() and i() are true and this returns false.
        return (d & 0x00000002) == 0x00000002;
    }

    /**
     * Whether the string field (tag 3) is set.
     */
    public boolean i() {
        return (d & 0x00000004) == 0x00000004;
    }

    /**
     * Whether the int32 field (tag 1) is set.
     */
    public boolean j() {
        return (d & 0x00000001) == 0x00000001;
    }

    /**
     * Builder for l; its private constructor hands the shared default instance h to the
     * protobuf-lite Builder, and NEW_BUILDER above creates it.
     */
    public static final class a extends
            Builder<l, a> implements
            m {
        private a() {
            super(h);
        }

    }

}
