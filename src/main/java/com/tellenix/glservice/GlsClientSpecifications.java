package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.ClientCriteria;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FilterField;
import com.tellenix.lm.binary.Timestamp;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.domain.Specification;

public class GlsClientSpecifications {
    private static final Map<FilterField, ClientSpecFactory> criterionBuilders;

    private static final String[] stringTable;
    private static final String[] stringCache;

    private GlsClientSpecifications() {}

    public static Specification<GlsClientEntity> buildSpecification(GlsServerInstance instance, Date sinceTime, List<ClientCriteria> criteria) throws LicensingFault {
        BaseEntity[] entities = EntityRegistry2.getEntities();
        Specification<GlsClientEntity> specification = Specification.where(byInstance(instance)).and(updatedAfter(sinceTime));
        if(criteria!=null)
            for (ClientCriteria criterion: criteria) {
                if(!criterionBuilders.containsKey(criterion.getField()))
                    throw new LicensingFault(decryptString(-11578, 26329), new Object[]{criterion.getField().name()});
                specification = specification.and(criterionBuilders.get(criterion.getField()).byName(criterion.getValue()));
                if(entities == null) {
                    int counter = BaseEntity.getCounter();
                    counter++;
                    BaseEntity.setCounter(counter);
                    throw new LicensingFault(decryptString(-11578, 26329), new Object[]{criterion.getField().name()});
                }
            }
        return specification;
    }

    public static Specification<GlsClientEntity> buildSpecificationSince(Date thisOneTime, List<ClientCriteria> criteria) throws LicensingFault {
        BaseEntity[] entities = EntityRegistry2.getEntities();
        Specification<GlsClientEntity> specification = Specification.where(updatedAfter(thisOneTime));
        if (criteria != null)
            for (ClientCriteria criterion : criteria) {
                if (criterionBuilders.containsKey(criterion.getField())) {
                    specification = specification.and(criterionBuilders.get(criterion.getField()).byName(criterion.getValue()));
                    if (entities != null) {
                        continue;
                    }
                }
                throw new LicensingFault(decryptString(-11559, 28193), new Object[]{criterion.getField().name()});
            }
        return specification;
    }

    public static Specification<GlsClientEntity> forInstanceSyncedAfter(GlsServerInstance instance, Timestamp syncedLastString) {
        return Specification.where(byInstance(instance)).and(updatedAfterMillis(syncedLastString.getMilliseconds()));
    }

    public static Specification<GlsClientEntity> byInstance(GlsServerInstance instance) {
        return (Specification<GlsClientEntity> & Serializable) (root, query, builder) -> {
            return builder.equal(root.get(decryptString(-11580, -28709)), instance);
        };
    }

    public static Specification<GlsClientEntity> updatedAfter(Date updatedSince) {
        return (Specification<GlsClientEntity> & Serializable) (root, query, builder) -> {
            return builder.greaterThan(root.get(decryptString(-11584, 5156)), updatedSince.getTime());
        };
    }

    public static Specification<GlsClientEntity> syncedAtServerTime() {
        return (Specification<GlsClientEntity> & Serializable) (root, query, builder) -> {
            return builder.equal(root.get(decryptString(-11569, -32384)), ServerClock.now().getTime());
        };
    }
    public static Specification<GlsClientEntity> updatedAfterMillis(long syncedLastMillis) {
        return (Specification<GlsClientEntity> & Serializable) (root, query, builder) -> {
            return builder.greaterThan(root.get(decryptString(-11560, 21508)), syncedLastMillis);
        };
    }
    static {
        // Unpacks the length-prefixed, XOR-masked string table in two parts
        String[] strings = new String[22];
        int indexCount = 0;
        String packed = "";
        int length = "".length();
        char lengthChar = '\u001d';
        int index = -1;
        int xorKey = 88;
        boolean lastPart = false;

        while(true) {
            ++index;
            if (index + lengthChar > length) break;
            String untrimmed = packed.substring(index, index + lengthChar);
            char[] result = untrimmed.toCharArray();
            int i = 0;

            do {
                char key;
                switch(i % 7) {
                    case 0:
                        key = '\u0004';
                        break;
                    case 1:
                        key = '+';
                        break;
                    case 2:
                        key = 'd';
                        break;
                    case 3:
                        key = 'y';
                        break;
                    case 4:
                        key = '+';
                        break;
                    case 5:
                        key = '[';
                        break;
                    default:
                        key = '-';
                }

                result[i] = (char)(result[i] ^ (xorKey ^ key));
                ++i;
            } while (i < result.length);

            strings[indexCount++] = (new String(result)).intern();

            index += lengthChar;
            if (index < length) {
                lengthChar = packed.charAt(index);
                continue;
            }

            if (lastPart) {
                break;
            }

            packed = "";
            length = "".length();
            lengthChar = '\u00b7';
            index = -1;
            xorKey = 77;
            lastPart = true;
        }

        stringTable = strings;
        stringCache = new String[22];
        criterionBuilders = new CriterionBuilderMap();
    }

    private static Exception passThrough(Exception exception) {
        return exception;
    }

    // Decodes a table entry on first use and caches it
    private static String decryptString(int key, int i) {
        int slot = key ^ -11576;
        slot &= 65535;
        if (stringCache[slot] == null) {
            char[] chars = stringTable[slot].toCharArray();
            int seedValue;
            switch (chars[0] & 255) {
                case 0:
                    seedValue = 105;
                    break;
                case 1:
                    seedValue = 189;
                    break;
                case 2:
                    seedValue = 122;
                    break;
                case 3:
                    seedValue = 181;
                    break;
                case 4:
                    seedValue = 71;
                    break;
                case 5:
                    seedValue = 61;
                    break;
                case 6:
                    seedValue = 32;
                    break;
                case 7:
                    seedValue = 79;
                    break;
                case 8:
                    seedValue = 171;
                    break;
                case 9:
                    seedValue = 199;
                    break;
                case 10:
                    seedValue = 210;
                    break;
                case 11:
                    seedValue = 48;
                    break;
                case 12:
                    seedValue = 160;
                    break;
                case 13:
                    seedValue = 120;
                    break;
                case 14:
                    seedValue = 164;
                    break;
                case 15:
                    seedValue = 215;
                    break;
                case 16:
                    seedValue = 235;
                    break;
                case 17:
                    seedValue = 101;
                    break;
                case 18:
                    seedValue = 178;
                    break;
                case 19:
                    seedValue = 12;
                    break;
                case 20:
                    seedValue = 123;
                    break;
                case 21:
                    seedValue = 106;
                    break;
                case 22:
                    seedValue = 133;
                    break;
                case 23:
                    seedValue = 113;
                    break;
                case 24:
                    seedValue = 80;
                    break;
                case 25:
                    seedValue = 208;
                    break;
                case 26:
                    seedValue = 90;
                    break;
                case 27:
                    seedValue = 232;
                    break;
                case 28:
                    seedValue = 205;
                    break;
                case 29:
                    seedValue = 173;
                    break;
                case 30:
                    seedValue = 91;
                    break;
                case 31:
                    seedValue = 255;
                    break;
                case 32:
                    seedValue = 226;
                    break;
                case 33:
                    seedValue = 254;
                    break;
                case 34:
                    seedValue = 166;
                    break;
                case 35:
                    seedValue = 135;
                    break;
                case 36:
                    seedValue = 237;
                    break;
                case 37:
                    seedValue = 55;
                    break;
                case 38:
                    seedValue = 126;
                    break;
                case 39:
                    seedValue = 220;
                    break;
                case 40:
                    seedValue = 247;
                    break;
                case 41:
                    seedValue = 110;
                    break;
                case 42:
                    seedValue = 53;
                    break;
                case 43:
                    seedValue = 182;
                    break;
                case 44:
                    seedValue = 149;
                    break;
                case 45:
                    seedValue = 248;
                    break;
                case 46:
                    seedValue = 150;
                    break;
                case 47:
                    seedValue = 138;
                    break;
                case 48:
                    seedValue = 222;
                    break;
                case 49:
                    seedValue = 13;
                    break;
                case 50:
                    seedValue = 212;
                    break;
                case 51:
                    seedValue = 253;
                    break;
                case 52:
                    seedValue = 51;
                    break;
                case 53:
                    seedValue = 112;
                    break;
                case 54:
                    seedValue = 10;
                    break;
                case 55:
                    seedValue = 209;
                    break;
                case 56:
                    seedValue = 184;
                    break;
                case 57:
                    seedValue = 107;
                    break;
                case 58:
                    seedValue = 3;
                    break;
                case 59:
                    seedValue = 63;
                    break;
                case 60:
                    seedValue = 111;
                    break;
                case 61:
                    seedValue = 57;
                    break;
                case 62:
                    seedValue = 130;
                    break;
                case 63:
                    seedValue = 98;
                    break;
                case 64:
                    seedValue = 217;
                    break;
                case 65:
                    seedValue = 56;
                    break;
                case 66:
                    seedValue = 47;
                    break;
                case 67:
                    seedValue = 28;
                    break;
                case 68:
                    seedValue = 144;
                    break;
                case 69:
                    seedValue = 169;
                    break;
                case 70:
                    seedValue = 207;
                    break;
                case 71:
                    seedValue = 43;
                    break;
                case 72:
                    seedValue = 104;
                    break;
                case 73:
                    seedValue = 60;
                    break;
                case 74:
                    seedValue = 116;
                    break;
                case 75:
                    seedValue = 124;
                    break;
                case 76:
                    seedValue = 214;
                    break;
                case 77:
                    seedValue = 243;
                    break;
                case 78:
                    seedValue = 174;
                    break;
                case 79:
                    seedValue = 68;
                    break;
                case 80:
                    seedValue = 62;
                    break;
                case 81:
                    seedValue = 78;
                    break;
                case 82:
                    seedValue = 23;
                    break;
                case 83:
                    seedValue = 158;
                    break;
                case 84:
                    seedValue = 197;
                    break;
                case 85:
                    seedValue = 92;
                    break;
                case 86:
                    seedValue = 154;
                    break;
                case 87:
                    seedValue = 24;
                    break;
                case 88:
                    seedValue = 67;
                    break;
                case 89:
                    seedValue = 172;
                    break;
                case 90:
                    seedValue = 229;
                    break;
                case 91:
                    seedValue = 103;
                    break;
                case 92:
                    seedValue = 192;
                    break;
                case 93:
                    seedValue = 238;
                    break;
                case 94:
                    seedValue = 38;
                    break;
                case 95:
                    seedValue = 18;
                    break;
                case 96:
                    seedValue = 97;
                    break;
                case 97:
                    seedValue = 206;
                    break;
                case 98:
                    seedValue = 159;
                    break;
                case 99:
                    seedValue = 41;
                    break;
                case 100:
                    seedValue = 82;
                    break;
                case 101:
                    seedValue = 157;
                    break;
                case 102:
                    seedValue = 14;
                    break;
                case 103:
                    seedValue = 165;
                    break;
                case 104:
                    seedValue = 8;
                    break;
                case 105:
                    seedValue = 183;
                    break;
                case 106:
                    seedValue = 73;
                    break;
                case 107:
                    seedValue = 34;
                    break;
                case 108:
                    seedValue = 2;
                    break;
                case 109:
                    seedValue = 9;
                    break;
                case 110:
                    seedValue = 170;
                    break;
                case 111:
                    seedValue = 204;
                    break;
                case 112:
                    seedValue = 244;
                    break;
                case 113:
                    seedValue = 36;
                    break;
                case 114:
                    seedValue = 246;
                    break;
                case 115:
                    seedValue = 141;
                    break;
                case 116:
                    seedValue = 115;
                    break;
                case 117:
                    seedValue = 218;
                    break;
                case 118:
                    seedValue = 155;
                    break;
                case 119:
                    seedValue = 223;
                    break;
                case 120:
                    seedValue = 96;
                    break;
                case 121:
                    seedValue = 58;
                    break;
                case 122:
                    seedValue = 89;
                    break;
                case 123:
                    seedValue = 129;
                    break;
                case 124:
                    seedValue = 161;
                    break;
                case 125:
                    seedValue = 177;
                    break;
                case 126:
                    seedValue = 99;
                    break;
                case 127:
                    seedValue = 152;
                    break;
                case 128:
                    seedValue = 75;
                    break;
                case 129:
                    seedValue = 242;
                    break;
                case 130:
                    seedValue = 139;
                    break;
                case 131:
                    seedValue = 179;
                    break;
                case 132:
                    seedValue = 100;
                    break;
                case 133:
                    seedValue = 216;
                    break;
                case 134:
                    seedValue = 42;
                    break;
                case 135:
                    seedValue = 196;
                    break;
                case 136:
                    seedValue = 119;
                    break;
                case 137:
                    seedValue = 83;
                    break;
                case 138:
                    seedValue = 95;
                    break;
                case 139:
                    seedValue = 49;
                    break;
                case 140:
                    seedValue = 64;
                    break;
                case 141:
                    seedValue = 168;
                    break;
                case 142:
                    seedValue = 202;
                    break;
                case 143:
                    seedValue = 45;
                    break;
                case 144:
                    seedValue = 163;
                    break;
                case 145:
                    seedValue = 230;
                    break;
                case 146:
                    seedValue = 0;
                    break;
                case 147:
                    seedValue = 191;
                    break;
                case 148:
                    seedValue = 176;
                    break;
                case 149:
                    seedValue = 128;
                    break;
                case 150:
                    seedValue = 29;
                    break;
                case 151:
                    seedValue = 88;
                    break;
                case 152:
                    seedValue = 198;
                    break;
                case 153:
                    seedValue = 203;
                    break;
                case 154:
                    seedValue = 16;
                    break;
                case 155:
                    seedValue = 94;
                    break;
                case 156:
                    seedValue = 76;
                    break;
                case 157:
                    seedValue = 137;
                    break;
                case 158:
                    seedValue = 7;
                    break;
                case 159:
                    seedValue = 25;
                    break;
                case 160:
                    seedValue = 145;
                    break;
                case 161:
                    seedValue = 234;
                    break;
                case 162:
                    seedValue = 46;
                    break;
                case 163:
                    seedValue = 77;
                    break;
                case 164:
                    seedValue = 114;
                    break;
                case 165:
                    seedValue = 195;
                    break;
                case 166:
                    seedValue = 93;
                    break;
                case 167:
                    seedValue = 39;
                    break;
                case 168:
                    seedValue = 148;
                    break;
                case 169:
                    seedValue = 241;
                    break;
                case 170:
                    seedValue = 52;
                    break;
                case 171:
                    seedValue = 87;
                    break;
                case 172:
                    seedValue = 108;
                    break;
                case 173:
                    seedValue = 156;
                    break;
                case 174:
                    seedValue = 6;
                    break;
                case 175:
                    seedValue = 19;
                    break;
                case 176:
                    seedValue = 37;
                    break;
                case 177:
                    seedValue = 4;
                    break;
                case 178:
                    seedValue = 194;
                    break;
                case 179:
                    seedValue = 131;
                    break;
                case 180:
                    seedValue = 35;
                    break;
                case 181:
                    seedValue = 225;
                    break;
                case 182:
                    seedValue = 40;
                    break;
                case 183:
                    seedValue = 153;
                    break;
                case 184:
                    seedValue = 1;
                    break;
                case 185:
                    seedValue = 44;
                    break;
                case 186:
                    seedValue = 11;
                    break;
                case 187:
                    seedValue = 188;
                    break;
                case 188:
                    seedValue = 59;
                    break;
                case 189:
                    seedValue = 50;
                    break;
                case 190:
                    seedValue = 201;
                    break;
                case 191:
                    seedValue = 185;
                    break;
                case 192:
                    seedValue = 147;
                    break;
                case 193:
                    seedValue = 249;
                    break;
                case 194:
                    seedValue = 146;
                    break;
                case 195:
                    seedValue = 233;
                    break;
                case 196:
                    seedValue = 118;
                    break;
                case 197:
                    seedValue = 211;
                    break;
                case 198:
                    seedValue = 221;
                    break;
                case 199:
                    seedValue = 143;
                    break;
                case 200:
                    seedValue = 231;
                    break;
                case 201:
                    seedValue = 132;
                    break;
                case 202:
                    seedValue = 22;
                    break;
                case 203:
                    seedValue = 175;
                    break;
                case 204:
                    seedValue = 54;
                    break;
                case 205:
                    seedValue = 151;
                    break;
                case 206:
                    seedValue = 86;
                    break;
                case 207:
                    seedValue = 27;
                    break;
                case 208:
                    seedValue = 5;
                    break;
                case 209:
                    seedValue = 250;
                    break;
                case 210:
                    seedValue = 125;
                    break;
                case 211:
                    seedValue = 127;
                    break;
                case 212:
                    seedValue = 66;
                    break;
                case 213:
                    seedValue = 121;
                    break;
                case 214:
                    seedValue = 162;
                    break;
                case 215:
                    seedValue = 186;
                    break;
                case 216:
                    seedValue = 31;
                    break;
                case 217:
                    seedValue = 26;
                    break;
                case 218:
                    seedValue = 167;
                    break;
                case 219:
                    seedValue = 190;
                    break;
                case 220:
                    seedValue = 70;
                    break;
                case 221:
                    seedValue = 224;
                    break;
                case 222:
                    seedValue = 85;
                    break;
                case 223:
                    seedValue = 33;
                    break;
                case 224:
                    seedValue = 140;
                    break;
                case 225:
                    seedValue = 213;
                    break;
                case 226:
                    seedValue = 84;
                    break;
                case 227:
                    seedValue = 69;
                    break;
                case 228:
                    seedValue = 21;
                    break;
                case 229:
                    seedValue = 17;
                    break;
                case 230:
                    seedValue = 219;
                    break;
                case 231:
                    seedValue = 102;
                    break;
                case 232:
                    seedValue = 236;
                    break;
                case 233:
                    seedValue = 227;
                    break;
                case 234:
                    seedValue = 187;
                    break;
                case 235:
                    seedValue = 20;
                    break;
                case 236:
                    seedValue = 251;
                    break;
                case 237:
                    seedValue = 180;
                    break;
                case 238:
                    seedValue = 117;
                    break;
                case 239:
                    seedValue = 240;
                    break;
                case 240:
                    seedValue = 193;
                    break;
                case 241:
                    seedValue = 200;
                    break;
                case 242:
                    seedValue = 245;
                    break;
                case 243:
                    seedValue = 72;
                    break;
                case 244:
                    seedValue = 228;
                    break;
                case 245:
                    seedValue = 239;
                    break;
                case 246:
                    seedValue = 81;
                    break;
                case 247:
                    seedValue = 15;
                    break;
                case 248:
                    seedValue = 74;
                    break;
                case 249:
                    seedValue = 134;
                    break;
                case 250:
                    seedValue = 65;
                    break;
                case 251:
                    seedValue = 30;
                    break;
                case 252:
                    seedValue = 252;
                    break;
                case 253:
                    seedValue = 136;
                    break;
                case 254:
                    seedValue = 142;
                    break;
                default:
                    seedValue = 109;
            }

            int seed = seedValue;
            int evenKey = i & 255;
            evenKey -= seed;
            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = (i & '\uffff') >>> 8;
            oddKey -= seed;
            if (oddKey < 0) {
                oddKey += 256;
            }

            for(int pos = 0; pos < chars.length; ++pos) {
                if (pos % 2 == 0) {
                    chars[pos] = (char)(chars[pos] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 255;
                } else {
                    chars[pos] = (char)(chars[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 255;
                }
            }

            stringCache[slot] = (new String(chars)).intern();
        }

        return stringCache[slot];
    }





}
