package standin;

/**
 * Stand-in for the customer-service back end's configured data (the operator console's settings):
 * agents with e-mail and password, workgroups, visitor accounts, closed sessions of past visitors
 * (count visitors, named visitor + number, one session each), session tags, knowledge entries,
 * CRM field definitions, satisfaction options, developer settings, group rooms and the newest app
 * version. Written as JSON with single quotes; State reads it once at start.
 */
final class Seed {
    private Seed() {
    }

    static final String JSON = ("{"
            + "'domain':'im.test','enterprise':'acme','agentApp':'mcs','realm':'standin',"
            + "'agents':["
            + "{'email':'alice@agents.test','password':'alice-pw1','user':'alice','name':'Alice','maxChats':5,'workgroups':['sales','support']},"
            + "{'email':'bob@agents.test','password':'bob-pw2','user':'bob','name':'Bob','maxChats':5,'workgroups':['sales'],"
            + "'macros':'<macrogroup><title>Personal</title><macros><macro><title>Hello</title><type>0</type><description></description>"
            + "<response>Hello, how can I help you?</response></macro></macros></macrogroup>'},"
            + "{'email':'carol@agents.test','password':'carol-pw3','user':'carol','name':'Carol','maxChats':3,'workgroups':['support']},"
            + "{'email':'dave@agents.test','password':'dave-pw4','user':'dave','name':'Dave','maxChats':5,'workgroups':[]}],"
            + "'workgroups':[{'app':'shop','name':'sales','displayName':'Sales'},"
            + "{'app':'shop','name':'support','displayName':'Support'}],"
            + "'visitors':[{'app':'shop','user':'v1','password':'v1-pw'},{'app':'shop','user':'v2','password':'v2-pw'},"
            + "{'app':'shop','user':'v3','password':'v3-pw'}],"
            + "'pastSessions':{'agent':'alice@agents.test','workgroup':'sales','visitor':'past','count':25},"
            + "'tags':[{'tagId':1,'description':'Consulting','childTags':[{'tagId':11,'parentId':1,'description':'Pricing'},"
            + "{'tagId':12,'parentId':1,'description':'Delivery'}]},{'tagId':2,'description':'Complaint'},{'tagId':3,'description':'Other'}],"
            + "'knowledge':["
            + "['How do I reset my password?','Open Settings, choose Account and tap Reset password.'],"
            + "['How long does delivery take?','Orders are delivered within 3 working days.'],"
            + "['Can I change my delivery address?','Yes, until the order is shipped, under My orders.'],"
            + "['How do I return an item?','Start a return under My orders within 14 days.'],"
            + "['When is the refund paid?','Refunds are paid within 5 working days after the return arrives.'],"
            + "['Which payment methods are accepted?','Cards, bank transfer and cash on delivery.'],"
            + "['Is there a delivery fee?','Delivery is free for orders over 50.'],"
            + "['How do I track my order?','Use the tracking link in the shipping mail.'],"
            + "['Can I cancel an order?','Orders can be cancelled until they are shipped.'],"
            + "['How do I contact support by phone?','Call the number on the Contact page, 9 to 18.'],"
            + "['Do you ship abroad?','We deliver to all countries of the region.'],"
            + "['How do I change my password?','Open Settings, choose Account and tap Change password.']],"
            + "'crmFields':["
            + "{'mappingFieldName':'NICK_NAME','type':1,'title':'Nickname','isExtend':0},"
            + "{'mappingFieldName':'MOBILE','type':1,'title':'Mobile','isExtend':0},"
            + "{'mappingFieldName':'EMAIL','type':1,'title':'E-mail','isExtend':0},"
            + "{'mappingFieldName':'SEX','type':3,'title':'Sex','isExtend':0,'options':[[1,'Male'],[2,'Female']]},"
            + "{'mappingFieldName':'USER_LEVEL','type':3,'title':'Level','isExtend':0,'options':[[1,'Normal'],[2,'VIP']]},"
            + "{'mappingFieldName':'COMPANY','type':1,'title':'Company','isExtend':0},"
            + "{'mappingFieldName':'REMARK','type':2,'title':'Remark','isExtend':0},"
            + "{'mappingFieldName':'EXT_SOURCE','type':3,'title':'Source','isExtend':1,'options':[[1,'Web'],[2,'App']]},"
            + "{'mappingFieldName':'EXT_CHANNEL','type':8,'title':'Channel','isExtend':1,'options':[[0,'Phone'],[1,'Mail']]}],"
            + "'satisfaction':{'title':'Please rate this service','thanksMsg':'Thank you for your rating.','satisfyType':1,"
            + "'options':[[1,'Very satisfied'],[2,'Satisfied'],[3,'Unsatisfied']],'inviteFlag':1,'thanksFlag':1},"
            + "'developerConfig':{'timeoutNotifyFlag':1,'timeoutInterval':60,'maxRoomNum':10,'maxRoomUsersNum':50,"
            + "'agentAccessType':0,'satisfyNotifyFlag':1,'robotFlag':0,'agentHeadImg':'','offlineReceptionFlag':0,"
            + "'rbtAutoTransferNum':3,'recallMsg':'We are calling you back.','visitorSatisfyFlag':1,'endSessionSatisfyFlag':1},"
            + "'groups':[{'id':'g1','name':'Team room','subject':'Daily sync','owner':'alice','members':['bob','carol'],"
            + "'maxUsers':50,'blocked':'N'}],"
            + "'version':{'versionNbr':'2.0.0','fileName':'mcs_agent_demo_2.0.0.apk','fileSize':20480}"
            + "}").replace('\'', '"');
}
